/*
 * Calls the web-service layer directly. GenericModel builds each request envelope from a parameter
 * map, and RetrofitGenerator's interface sends it synchronously. The unwrapped body is read
 * through nested getters down to a result whose status "1" marks success. Tests register and log
 * in, save, list and delete a favourite, and request a ride, read its status and cancel it.
 */
package net.midemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.midemex.model.FavoritesModel;
import net.midemex.model.GenericModel;
import net.midemex.network.RetrofitGenerator;
import net.midemex.request.generic.RequestGenericEnvelope;
import net.midemex.response.generic.GenericResponseBody;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web-service layer (GenericModel, RetrofitGenerator) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendCallsTest {
    private final GenericModel model = new GenericModel();

    @Before
    public void setUp() {
        Host.backend();
    }

    private static GenericResponseBody call(RequestGenericEnvelope envelope) throws Exception {
        // execute blocks until the answer arrives; body() is the HTTP body and getBody() the
        // envelope's inner body.
        return RetrofitGenerator.INSTANCE.getBaseInterfaceApi().requestWS(envelope).execute().body().getBody();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        // Alternating keys and values: an odd count throws ArrayIndexOutOfBoundsException on the
        // last key, and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    @Test
    public void registerThenLogIn() throws Exception {
        GenericModel created = call(model.criaUsuario(map("dsLogin", "ana@exemplo.com.br", "dsSenha", "segredo1",
                "dsNome", "Ana", "nrTelefone", "11999990000", "cdTipoLoginOrigem", 1, "cdFilial", "133")))
                .getRegisterResponseModel().getRegisterResult();
        assertEquals("1", created.getStatus());

        GenericModel wrong = call(model.login(map("dsLogin", "ana@exemplo.com.br", "dsSenha", "errada",
                "cdTipoLoginOrigem", "1"))).getLoginResponse().getLoginResult();
        // A wrong password is answered with status "0", not with an exception.
        assertEquals("0", wrong.getStatus());

        GenericModel right = call(model.login(map("dsLogin", "ana@exemplo.com.br", "dsSenha", "segredo1",
                "cdTipoLoginOrigem", "1"))).getLoginResponse().getLoginResult();
        assertEquals("1", right.getStatus());
        // A successful login returns the same id that the registration created.
        assertEquals(created.getId(), right.getId());
    }

    @Test
    public void favouriteIsSavedListedAndDeleted() throws Exception {
        Map<String, Object> who = map("cdPessoaUsuario", "1001", "cdPessoaCliente", "", "cdPessoaAutorizado", "",
                "cdTipoOrigem", 6);
        // The save map copies who, so the list and delete calls can reuse the identity fields
        // unchanged.
        Map<String, Object> save = new HashMap<>(who);
        save.putAll(map("dsUsuario", "passageiro@exemplo.com.br", "cdPessoaCorridaFavorito", "", "dsApelido", "Casa",
                "nrLatitudeOrigem", "-23.5614", "nrLongitudeOrigem", "-46.6559",
                "dsLogradouroOrigem", "Avenida Paulista", "dsNumeroOrigem", "1578"));
        assertEquals("1", call(model.salvarPessoaCorridaFavorito(save)).getSaveFavoriteResponse().getSaveFavoriteResult().getStatus());

        List<FavoritesModel> listed = call(model.listaCorridaFavorito(who)).getFavoritesResponse().getFavoritesResult();
        // get() fails the test with NoSuchElementException if the favourite named "Casa" is not
        // listed.
        FavoritesModel home = listed.stream().filter(f -> f.getDsApelido().equals("Casa")).findFirst().get();
        assertEquals("Avenida Paulista", home.getDsLogradouroOrigem());

        Map<String, Object> delete = new HashMap<>(who);
        delete.put("cdPessoaCorridaFavorito", home.getCdPessoaCorridaFavorito());
        assertEquals("1", call(model.delPessoaCorridaFavorito(delete)).getDelFavoriteResponse().getDelFavoriteResult().getStatus());
        assertFalse(call(model.listaCorridaFavorito(who)).getFavoritesResponse().getFavoritesResult().stream()
                .anyMatch(f -> f.getDsApelido().equals("Casa")));
    }

    @Test
    public void requestedRideReadsItsStatusAndCancels() throws Exception {
        GenericModel ride = call(model.registrarCorrida(map("cdPessoaUsuario", "1002", "cdTipoOrigem", "6",
                "dsLogradouroOrigem", "Avenida Paulista", "nrLatitudeOrigem", "-23.5614", "nrLongitudeOrigem", "-46.6559",
                "dsLogradouroDestino", "Rua Augusta", "nrLatitudeDestino", "-23.5540", "nrLongitudeDestino", "-46.6580",
                "cdFormaPagamento", "1", "cdAtendimentoCategoria", "1", "stVerificadoDuplicidade", "1")))
                .getRequestRideResponse().getRequestRideResult();
        assertEquals("1", ride.getStatus());

        Map<String, Object> which = map("cdPessoaUsuario", "1002", "cdCorrida", ride.getId(), "cdTipoOrigem", "6");
        int before = call(model.getCorridaEmAndamento(which)).getInProgressResponse().getInProgressResult().getCdStatus();
        // Any status other than 0 is accepted before the cancel, while after it the status must
        // read 0.
        assertTrue("a requested ride reads as cancelled", before != 0);

        Map<String, Object> cancel = new HashMap<>(which);
        // Cancelling sends opt "cancela" with a reason and a cancellation type, added to the same
        // identifying map.
        cancel.putAll(map("opt", "cancela", "dsMotivo", "Demorou", "cdTipoCorridaCancelamento", "1"));
        assertEquals("1", call(model.corridaTrocaStatus(cancel)).getChangeStatusResponse().getChangeStatusResult().getStatus());

        int after = call(model.getCorridaEmAndamento(which)).getInProgressResponse().getInProgressResult().getCdStatus();
        assertEquals(0, after);
    }
}
