/*
 * Exercises the screens opened from the map screen's drawer against the Backend that Host.backend
 * returns, whose users, cards and rides maps the tests read and change directly. Rides are created
 * over the web service with ride and moved through their statuses with move and finish. A
 * passenger or a manager is then logged in with Host.openMap, each screen is opened with drawer
 * and opened, and its rows are found by text with row. Manager tests first pick the company's
 * profile on the authorizations screen.
 */
package net.midemex;

import static net.midemex.Host.drawer;
import static net.midemex.Host.find;
import static net.midemex.Host.opened;
import static net.midemex.Host.tap;
import static net.midemex.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import backend.Backend;
import br.com.juno.directcheckout.DirectCheckout;
import java.util.HashMap;
import java.util.Map;
import net.midemex.model.GenericModel;
import net.midemex.network.RetrofitGenerator;
import net.midemex.request.generic.RequestGenericEnvelope;
import net.midemex.response.generic.GenericResponseBody;
import net.midemex.ui.authorization.AuthorizationActivity;
import net.midemex.ui.completed.CompletedActivity;
import net.midemex.ui.creditCard.CreditCardActivity;
import net.midemex.ui.main.MainActivity;
import net.midemex.ui.messages.MessagesActivity;
import net.midemex.ui.network.NetworkActivity;
import net.midemex.ui.networkContact.NetworkContactActivity;
import net.midemex.ui.payment.PaymentActivity;
import net.midemex.ui.rideDetails.RideDetailsActivity;
import net.midemex.ui.running.RunningActivity;
import net.midemex.ui.waitingAttest.WaitingAttestActivity;
import net.midemex.ui.waitingAuthorization.WaitingAuthorization;
import net.midemex.ui.waitingFinalization.WaitingFinalizationActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The map screen's drawer: each list screen opened from its item, and what it does there. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private Backend backend;
    private String passenger;
    /**
     * One slot shared by every screen opened in a test, so each open replaces the intent that
     * handBack would read.
     */
    private final Intent[] req = new Intent[1];

    @Before
    public void start() {
        backend = Host.backend();
        // The passenger's id is found by login among the backend's users, and orElseThrow fails
        // the setup if no such user exists.
        passenger = backend.users.values().stream().filter(u -> u.s("dsLogin").equals("passageiro@exemplo.com.br")).findFirst().orElseThrow().s("id");
    }

    private static GenericResponseBody call(RequestGenericEnvelope e) throws Exception {
        return RetrofitGenerator.INSTANCE.getBaseInterfaceApi().requestWS(e).execute().body().getBody();
    }

    /** A ride of the passenger asked straight from the web service; a company's one (invoiced) waits for the manager. */
    private String ride(String street, boolean company) throws Exception {
        // A company ride sends payment "5" and client "500", while a private ride sends payment
        // "1" and an empty client.
        Map<String, Object> p = new HashMap<>(Map.of("cdPessoaUsuario", passenger, "cdTipoOrigem", "6", "dsLogradouroOrigem", street,
                "nrLatitudeOrigem", "-23.5614", "nrLongitudeOrigem", "-46.6559", "cdFormaPagamento", company ? "5" : "1",
                "stVerificadoDuplicidade", "1", "cdPessoaCliente", company ? "500" : ""));
        // Only the new ride's id is returned, and tests also use it as the key into backend.rides.
        return call(new GenericModel().registrarCorrida(p)).getRequestRideResponse().getRequestRideResult().getId();
    }

    /** The ride moved on as its driver (or the passenger, for "cancela") moves it. */
    private void move(String id, String... opts) throws Exception {
        for (String opt : opts) {
            Map<String, Object> p = Map.of("cdPessoaUsuario", passenger, "cdCorrida", id, "opt", opt, "cdPessoaMotorista", "9001");
            // Each change must return status "1", and the opt is named in the failure message.
            assertEquals(opt, "1", call(new GenericModel().corridaTrocaStatus(p)).getChangeStatusResponse().getChangeStatusResult().getStatus());
        }
    }

    private void finish(String id) throws Exception {
        // The five changes, applied in this order, take a ride from accepted to finished.
        move(id, "aceita", "acaminho", "chegou", "embarca", "finaliza");
    }

    /** The list row (child of the RecyclerView) showing the text, once shown. */
    private static View row(Activity a, String text) {
        Host.waitFor(text, () -> find(a.getWindow().getDecorView(), text) != null);
        // The view is found again once the wait ends, and the walk up its parents stops at the
        // direct child of a RecyclerView, which is the row.
        View v = find(a.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** A company's ride, pre-authorized and finished: it waits for the manager's attest. */
    private String finished(String street) throws Exception {
        String id = ride(street, true);
        // The pre-authorization is approved before the ride is finished, so the finished ride
        // reaches the manager's attest list.
        assertEquals("1", call(new GenericModel().preAutAprova(Map.of("cdPessoaUsuario", passenger, "cdPessoaCliente", "500", "cdCorrida", id)))
                .getPreAutApproveResponse().getPreAutApproveResult().getStatus());
        finish(id);
        return id;
    }

    /** The manager's map screen, then the company's profile picked on the authorizations screen (the map's start resets it). */
    private MainActivity manager(String company) {
        MainActivity main = Host.openMap("gestor@empresa.com.br", "123456");
        // Built on its own, not from the drawer: tapping the company's row sets the profile and
        // finishes the screen, which the next wait awaits.
        AuthorizationActivity auth = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
        Host.waitFor("the company", () -> tap(auth.findViewById(R.id.list_recyclerview), company));
        Host.waitFor("the profile", auth::isFinishing);
        return main;
    }

    @Test
    public void cardSavedOnTheCardScreenAwaitsItsChargeConfirmed() {
        // The passenger's cards are removed, and the checkout gateway is replaced by a lambda
        // returning "hash-" followed by the card number.
        backend.cards.values().removeIf(c -> c.s("cdPessoaUsuario").equals(passenger));
        DirectCheckout.gateway = c -> "hash-" + c.getCardNumber();
        try {
            MainActivity main = Host.openMap("passageiro@exemplo.com.br", "123456");
            drawer(main, R.id.nav_payments);
            CreditCardActivity card = opened(main, CreditCardActivity.class, req);
            // The card is saved only once the login's app token is non-empty.
            Host.waitFor("the app token", () -> !((MvpApp) card.getApplication()).getDataManager().getDataLoginModel().getAppToken().isEmpty());
            Host.saveCard(card);
            Host.waitFor("the service's message", () -> "Confirme o valor cobrado no seu cartão.".equals(ShadowToast.getTextOfLatestToast()));
            Host.waitFor("the card listed for confirmation", () -> card.findViewById(R.id.validateCard).getVisibility() == View.VISIBLE);
        } finally {
            // Reset in finally, so no later test uses the replaced gateway.
            DirectCheckout.gateway = null;
        }
    }

    @Test
    public void completedRidesFilteredByStatusLeaveTheCancelledOut() throws Exception {
        finish(ride("Rua Bela Cintra", false));
        move(ride("Rua Frei Caneca", false), "cancela");
        MainActivity main = Host.openMap("passageiro@exemplo.com.br", "123456");
        drawer(main, R.id.nav_completed);
        CompletedActivity completed = opened(main, CompletedActivity.class, req);
        // The cancelled ride is listed before filtering, so it is the filter that removes it.
        row(completed, "Rua Frei Caneca");
        ((Spinner) completed.findViewById(R.id.statusSpinner)).setSelection(1);   // Concluídas
        View list = completed.findViewById(R.id.list_recyclerview);
        // Only the list itself is searched: it must drop the cancelled ride and keep the finished
        // one.
        Host.waitFor("the filtered list", () -> find(list, "Rua Frei Caneca") == null && find(list, "Rua Bela Cintra") != null);
    }

    @Test
    public void finishedUnratedRideShowsItsDriverAndOffersTheRating() throws Exception {
        finish(ride("Rua Pamplona", false));
        MainActivity main = Host.openMap("passageiro@exemplo.com.br", "123456");
        drawer(main, R.id.nav_completed);
        CompletedActivity completed = opened(main, CompletedActivity.class, req);
        row(completed, "Rua Pamplona").performClick();
        RideDetailsActivity details = opened(completed, RideDetailsActivity.class, req);
        // The details screen fills the driver's name asynchronously.
        Host.waitFor("the driver", () -> text(details, R.id.driverName).equals("Carlos Motorista"));
        // An unrated finished ride shows the newRating control.
        assertEquals(View.VISIBLE, details.findViewById(R.id.newRating).getVisibility());
    }

    @Test
    public void rideUnderWayPickedIsFollowedOnTheMap() throws Exception {
        String id = ride("Rua da Consolação", false);
        MainActivity main = Host.openMap("passageiro@exemplo.com.br", "123456");
        drawer(main, R.id.nav_rides);
        RunningActivity running = opened(main, RunningActivity.class, req);
        row(running, "Rua da Consolação").findViewById(R.id.buttonSeeRide).performClick();
        Host.handBack(main, req[0], running);
        // The see-ride button returns the ride to the map, which moves to step "3".
        assertEquals("3", main.getCurrentStep());
        MvpApp app = (MvpApp) main.getApplication();
        // The ride's id is an int, so it is turned into a String before it is compared with the id
        // that ride returned.
        Host.waitFor("the ride's status", () -> Integer.toString(app.getSolicitationService().getRideInfo().getCdCorrida()).equals(id));
    }

    @Test
    public void operatorMessagesAreListed() {
        MainActivity main = Host.openMap("passageiro@exemplo.com.br", "123456");
        drawer(main, R.id.nav_messages);
        MessagesActivity messages = opened(main, MessagesActivity.class, req);
        // row waits for a message with this text, and finding it is the whole check.
        row(messages, "Bem-vindo");
    }

    @Test
    public void accreditedCompanyShowsItsContact() {
        MainActivity main = Host.openMap("passageiro@exemplo.com.br", "123456");
        drawer(main, R.id.nav_accredited);
        NetworkActivity network = opened(main, NetworkActivity.class, req);
        row(network, "Rádio Táxi Paulista").performClick();
        NetworkContactActivity contact = opened(network, NetworkContactActivity.class, req);
        // The contact's email field fills asynchronously after the row is clicked.
        Host.waitFor("the contact", () -> text(contact, R.id.textEmail).equals("contato@radiotaxipaulista.example"));
    }

    /** How many shown texts under v are the text, once the lists' answers have come. */
    private static int shown(View v, String text) {
        // Two seconds of wall time let any late answers add rows before counting, so a duplicated
        // list shows up in the count.
        long until = System.currentTimeMillis() + 2000;
        Host.waitFor("the lists' answers", () -> System.currentTimeMillis() > until);
        return count(v, text);
    }

    private static int count(View v, String text) {
        // A view counts once when it is a shown TextView whose whole text equals the given text,
        // and a ViewGroup adds its children's counts, so two shown rows with the name give 2.
        int n = v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text) ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), text);
        return n;
    }

    @Test
    public void accreditedCompaniesSurviveARestoreAndARotation() {
        MainActivity main = Host.openMap("passageiro@exemplo.com.br", "123456");
        drawer(main, R.id.nav_accredited);
        ActivityController<NetworkActivity> network = Host.restored(opened(main, NetworkActivity.class, req));
        row(network.get(), "Rádio Táxi Paulista");
        int rows = shown(network.get().getWindow().getDecorView(), "Rádio Táxi Paulista");
        NetworkActivity rotated = network.recreate().get();
        row(rotated, "Rádio Táxi Paulista");
        // The rotated screen must show exactly as many matching rows as before, no more and no
        // fewer.
        assertEquals(rows, shown(rotated.getWindow().getDecorView(), "Rádio Táxi Paulista"));
        row(rotated, "Rádio Táxi Paulista").performClick();
        // The rotated screen must still open the contact from its row.
        opened(rotated, NetworkContactActivity.class, req);
    }

    @Test
    public void managerApprovesOnePreAuthorizationAndReprovesAnotherWithAReason() throws Exception {
        Backend.M reproved = backend.rides.get(ride("Alameda Jaú", true)), approved = backend.rides.get(ride("Alameda Lorena", true));   // newest first
        MainActivity main = manager("Empresa Exemplo");
        drawer(main, R.id.nav_autorization);
        WaitingAuthorization list = opened(main, WaitingAuthorization.class, req);
        row(list, "Alameda Lorena").findViewById(R.id.btnApprove).performClick();
        // Approving sets stPreAutorizacao to "A" on the backend's ride object, which the test
        // reads directly.
        Host.waitFor("the approval", () -> approved.s("stPreAutorizacao").equals("A"));
        Host.waitFor("the list reloaded without it", () -> find(list.getWindow().getDecorView(), "Alameda Lorena") == null);
        row(list, "Alameda Jaú").findViewById(R.id.btnReprove).performClick();
        // Reproving opens a dialog, where the reason spinner is set to position 2 and a reason
        // text is typed.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) form.findViewById(R.id.motiveSpinner)).setSelection(2);   // Centro de custo incorreto
        ((EditText) form.findViewById(R.id.textMotive)).setText("Projeto encerrado");
        shadowOf(Looper.getMainLooper()).idle();   // the spinner reports its choice
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("the reproval", () -> reproved.s("stPreAutorizacao").equals("R"));
        Host.waitFor("the list reloaded without it", () -> find(list.getWindow().getDecorView(), "Alameda Jaú") == null);
        // The spinner's position is kept as cdTipoCorridaDesaprovacao "2", and the typed reason is
        // kept as dsMotivo.
        assertEquals("2", reproved.s("cdTipoCorridaDesaprovacao"));
        assertEquals("Projeto encerrado", reproved.s("dsMotivo"));
    }

    @Test
    public void managerAttestsAFinishedRide() throws Exception {
        String id = finished("Rua Estados Unidos");
        MainActivity main = manager("Empresa Exemplo");
        drawer(main, R.id.nav_ateste);
        WaitingAttestActivity list = opened(main, WaitingAttestActivity.class, req);
        row(list, "Rua Estados Unidos").findViewById(R.id.btnApprove).performClick();
        // The attest is checked on the backend's ride, whose stAtesto becomes "A".
        Host.waitFor("the attest", () -> backend.rides.get(id).s("stAtesto").equals("A"));
    }

    @Test
    public void attestListPagesAgainAfterTheReloadThatFollowsAnAttest() throws Exception {
        backend.rides.values().forEach(r -> r.putIfAbsent("stAtesto", "A"));   // earlier tests' rides are out of the list
        finished("Alameda Santos");
        for (int i = 0; i < 12; i++) finished("Rua Oscar Freire");   // newest first: 11 a page, Alameda Santos last
        MainActivity main = manager("Empresa Exemplo");
        drawer(main, R.id.nav_ateste);
        WaitingAttestActivity list = opened(main, WaitingAttestActivity.class, req);
        RecyclerView rows = list.findViewById(R.id.list_recyclerview);
        row(list, "Rua Oscar Freire");
        // Scrolls 5000 pixels down on each try until no page is loading and the oldest ride has
        // appeared.
        Host.waitFor("the end of the list", () -> { rows.scrollBy(0, 5000); return !list.isLoading() && find(rows, "Alameda Santos") != null; });
        row(list, "Alameda Santos").findViewById(R.id.btnApprove).performClick();
        // 13 rides make a first page of 11 and a second page of 2, and attesting one reloads from
        // the first page, which gives 11 rows.
        Host.waitFor("the first page again, alone", () -> rows.getAdapter().getItemCount() == 11);
        // Scrolling again loads the second page, which holds the 1 ride left of the 12, so the
        // rows reach 12.
        Host.waitFor("the second page", () -> { rows.scrollBy(0, 5000); return rows.getAdapter().getItemCount() == 12; });
    }

    @Test
    public void notFinalizedListAsksNoMorePagesOnceAllRidesCame() throws Exception {
        // Six company rides, none of them pre-authorized yet.
        for (int i = 0; i < 6; i++) ride("Rua Haddock Lobo", true);
        MainActivity main = manager("Empresa Exemplo");
        drawer(main, R.id.nav_finalization);
        WaitingFinalizationActivity list = opened(main, WaitingFinalizationActivity.class, req);
        RecyclerView rows = list.findViewById(R.id.list_recyclerview);
        row(list, "Rua Haddock Lobo");
        // Scrolls until no load is running and the list cannot scroll further down.
        Host.waitFor("the end of the list", () -> { rows.scrollBy(0, 5000); return !list.isLoading() && !rows.canScrollVertically(1); });
        // The list can still scroll up, so its rows are taller than the screen.
        assertTrue(rows.canScrollVertically(-1));
        RetrofitGenerator.INSTANCE.setBaseUrl("http://127.0.0.1:1/");   // a further page would fail and show the empty state
        // Scrolling up and back down may ask for another page, and the sleep and looper idle give
        // such a request time to finish before list_layout is checked.
        rows.scrollBy(0, -5000);
        rows.scrollBy(0, 5000);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.list_layout).getVisibility());
    }

    @Test
    public void companyWithoutClassificatorFieldsShowsNoPreAuthorizations() {
        MainActivity main = manager("Outra Empresa");
        drawer(main, R.id.nav_autorization);
        WaitingAuthorization list = opened(main, WaitingAuthorization.class, req);
        // The second company has no classificator fields, so the list shows its empty-status text.
        Host.waitFor("the empty state", () -> list.findViewById(R.id.textStatus).isShown());
        // The progress bar is gone once the empty state shows.
        assertEquals(View.GONE, list.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void rideAwaitingPreAuthorizationIsAmongTheNotFinalized() throws Exception {
        ride("Rua Teodoro Sampaio", true);
        MainActivity main = manager("Empresa Exemplo");
        drawer(main, R.id.nav_finalization);
        WaitingFinalizationActivity list = opened(main, WaitingFinalizationActivity.class, req);
        // A company ride still awaiting pre-authorization is listed among the not finalized.
        assertNotNull(row(list, "Rua Teodoro Sampaio"));
    }

    @Test
    public void appCardOpensTheCardScreenForAPassengerWithoutCards() {
        // Without cards the payment list offers the app-card option, and tapping it must open the
        // card screen.
        backend.cards.values().removeIf(c -> c.s("cdPessoaUsuario").equals(passenger));
        MainActivity main = Host.openMap("passageiro@exemplo.com.br", "123456");
        drawer(main, R.id.cards);
        PaymentActivity payment = opened(main, PaymentActivity.class, req);
        View list = payment.findViewById(R.id.list_recyclerview);
        Host.waitFor("the payments", () -> find(list, "Pagar pelo app") != null);
        tap(list, "Cartão de crédito pelo aplicativo");
        CreditCardActivity card = opened(payment, CreditCardActivity.class, req);
        // The card screen is opened with type "payment".
        assertEquals("payment", card.getIntent().getStringExtra("type"));
    }
}
