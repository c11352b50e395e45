package net.midemex;

import static net.midemex.Host.find;
import static net.midemex.Host.handBack;
import static net.midemex.Host.opened;
import static net.midemex.Host.tap;
import static net.midemex.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import backend.Backend;
import java.util.List;
import net.midemex.ui.address.AddressActivity;
import net.midemex.ui.addressNew.AddressNew;
import net.midemex.ui.cancel.CancelActivity;
import net.midemex.network.RetrofitGenerator;
import net.midemex.ui.chat.ChatActivity;
import net.midemex.ui.main.MainActivity;
import net.midemex.ui.payment.PaymentActivity;
import net.midemex.ui.rating.RatingActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The ride on the map screen: pickup, destination, categories, request, cancel, chat, rating. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {
    private Backend backend;
    private MainActivity main;

    private void openMap() {
        backend = Host.backend();
        main = Host.openMap("passageiro@exemplo.com.br", "123456");
    }

    private void nextStep() {
        main.findViewById(R.id.btnMainNext).performClick();
        Host.waitFor("the categories", () -> ((ViewGroup) main.findViewById(R.id.listCategory)).getChildCount() > 0);
    }

    @Test
    public void pickupIsTheAddressTheBackendFindsAtTheDevicesLocation() {
        openMap();
        assertEquals("Avenida Paulista, 1578", text(main, R.id.txtAddressStreet));
        assertEquals(-23.5615, main.mapHelper.getInitAddressModel().getLat(), 1e-6);
    }

    @Test
    public void destinationSearchedAndPickedComesBackToTheMap() {
        openMap();
        nextStep();
        main.findViewById(R.id.bntDestination).performClick();
        Intent[] toNew = new Intent[1], toSearch = new Intent[1];
        AddressNew route = opened(main, AddressNew.class, toNew);
        ViewGroup fields = route.findViewById(R.id.list_layout);
        fields.getChildAt(fields.getChildCount() - 1).findViewById(R.id.address_field).performClick();
        AddressActivity search = opened(route, AddressActivity.class, toSearch);
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("Ibirapuera", false);
        Host.waitFor("the search results", () -> tap(search.findViewById(R.id.recyclerViewAddress), "Parque Ibirapuera"));
        handBack(route, toSearch[0], search);
        route.findViewById(R.id.btnDefine).performClick();
        handBack(main, toNew[0], route);
        assertEquals("Parque Ibirapuera - Avenida Pedro Álvares Cabral", main.mapHelper.getDestinationAddressModel().getCompleteAddress());
        assertEquals(View.GONE, main.findViewById(R.id.bntDestination).getVisibility());
    }

    @Test
    public void categoriesShowTheirEstimatesOnceTheDestinationIsKnown() {
        openMap();
        nextStep();
        main.findViewById(R.id.bntDestination).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 5, new Intent().putExtra("type", "destiny")
                .putExtra("completeAddress", "Praça da Luz, 1").putExtra("latitude", -23.5347).putExtra("longitude", -46.635));
        View cards = main.findViewById(R.id.listCategory);
        Host.waitFor("an estimate", () -> find(cards, "R$") != null);
        assertNotNull(find(cards, "Comum"));
    }

    /** Step 2, cash chosen, "request" (no card touched); the ride the backend now holds. */
    private Backend.M requestRide() {
        for (Backend.M r : Host.backend().rides.values()) {
            if (List.of(1, 19, 2, 3, 4).contains(r.i("cdStatus"))) r.put("cdStatus", 0);   // earlier tests' rides
        }
        openMap();
        nextStep();
        main.findViewById(R.id.btnPayment).performClick();
        Intent[] req = new Intent[1];
        PaymentActivity pay = opened(main, PaymentActivity.class, req);
        Host.waitFor("the payments", () -> tap(pay.findViewById(R.id.list_recyclerview), "Dinheiro"));
        handBack(main, req[0], pay);
        main.findViewById(R.id.btnRequest).performClick();
        Host.waitFor("step 3", () -> main.getCurrentStep().equals("3"));
        return backend.rides.values().stream().filter(r -> r.i("cdStatus") == 1).findFirst().orElseThrow();
    }

    @Test
    public void requestedRideIsHeldByTheBackendAndFollowed() {
        Backend.M ride = requestRide();
        assertEquals("Ana Passageira", ride.s("dsNomePassageiro"));
        assertEquals("Dinheiro", ride.s("dsFormaPagamento"));
        assertEquals(-23.5615, ride.d("nrLatitudeOrigem"), 1e-4);
        assertEquals(ride.s("cdCorrida"), ((MvpApp) main.getApplication()).getSolicitationService().getCurrentIdRide());
    }

    @Test
    public void cancelWithAReasonCancelsTheRideAtTheBackend() {
        Backend.M ride = requestRide();
        main.findViewById(R.id.floatCancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] req = new Intent[1];
        CancelActivity cancel = opened(main, CancelActivity.class, req);
        ListView reasons = cancel.findViewById(R.id.list_view);
        Host.waitFor("the reasons", () -> reasons.getAdapter() != null && reasons.getAdapter().getCount() > 1);
        shadowOf(reasons).performItemClick(1);
        cancel.findViewById(R.id.btnCancel).performClick();
        handBack(main, req[0], cancel);
        assertEquals(0, ride.i("cdStatus"));
        assertEquals("2", ride.s("cdTipoCorridaCancelamento"));
        assertEquals("1", main.getCurrentStep());
    }

    @Test
    public void chatMessageSentReachesTheBackend() {
        Backend.M ride = requestRide();
        main.findViewById(R.id.floatChat).performClick();
        ChatActivity chat = opened(main, ChatActivity.class, new Intent[1]);
        ((EditText) chat.findViewById(R.id.textChatMessage)).setText("Estou na portaria");
        chat.findViewById(R.id.btnSend).performClick();
        Host.waitFor("the message at the backend", () -> !ride.l("chat").isEmpty());
        assertEquals("Estou na portaria", ride.l("chat").get(0).s("dsMsg"));
    }

    @Test
    public void ratingAFinishedRideIsHeldByTheBackend() {
        Backend.M ride = requestRide();
        ride.put("cdStatus", 5);   // the driver finished it; the ride details open the rating (request 18)
        Intent open = new Intent(main, RatingActivity.class).putExtra("idRide", ride.i("cdCorrida"));
        RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, open).setup().get();
        for (int page = 0; page < 3 && !rating.isFinishing(); page++) {   // ride, driver, vehicle
            Host.waitFor("the stars", () -> rating.findViewById(R.id.ratingStart5).isShown());
            rating.findViewById(R.id.ratingStart5).performClick();
            rating.findViewById(R.id.sendRating).performClick();
        }
        Host.waitFor("the rating to finish", rating::isFinishing);
        assertEquals(19, shadowOf(rating).getResultCode());
        assertEquals("5", ride.s("nrAvaliacao"));
        assertEquals("5", ride.s("nrAvaliacaoV"));
    }

    /** The rating screen of ride ID, for the signed-in passenger. */
    private static RatingActivity rating(int id) {
        return Robolectric.buildActivity(RatingActivity.class, new Intent().putExtra("idRide", id)).setup().get();
    }

    private void signIn() {
        backend = Host.backend();
        Host.waitFor("the login", Host.logIn("passageiro@exemplo.com.br", "123456")::isFinishing);
    }

    @Test
    public void notesSentAreThoseShownChosenAtTheLastStarsTapped() {
        signIn();
        Backend.M ride = new Backend.M();   // a ride Carlos finished, as the service holds it
        String id = String.valueOf(990000 + backend.rides.size());
        ride.put("cdCorrida", id);
        ride.put("cdStatus", 5);
        ride.put("cdPessoaMotorista", "9001");
        backend.rides.put(id, ride);
        RatingActivity rating = rating(Integer.parseInt(id));
        Host.waitFor("the stars", () -> rating.findViewById(R.id.ratingStart5).isShown());
        rating.findViewById(R.id.ratingStart1).performClick();
        rating.findViewById(R.id.ratingOption1).performClick();   // Trajeto longo
        rating.findViewById(R.id.ratingStart5).performClick();
        rating.findViewById(R.id.ratingOption3).performClick();   // the third note, which the first stars lack
        assertEquals("Preço justo", text(rating, R.id.ratingOption3));
        for (int page = 0; page < 3; page++) rating.findViewById(R.id.sendRating).performClick();
        Host.waitFor("the rating to finish", rating::isFinishing);
        assertEquals("Preço justo", ride.s("dsAvaliacaoResposta"));
    }

    @Test
    public void rideWithoutRatingItemsShowsNoPageAndSendsNothing() {
        signIn();
        RatingActivity rating = rating(1);   // no such ride at the service: no items
        Host.waitFor("the empty reply", () -> rating.findViewById(R.id.textRating).getVisibility() == View.GONE);
        rating.findViewById(R.id.sendRating).performClick();
        assertFalse(rating.isFinishing());
    }

    @Test
    public void sendTappedBeforeTheRatingItemsArriveDoesNothing() {
        signIn();
        RetrofitGenerator.INSTANCE.setBaseUrl("http://127.0.0.1:1/");   // the service out of reach: the items never come
        RatingActivity rating = rating(1);
        rating.findViewById(R.id.sendRating).performClick();
        assertFalse(rating.isFinishing());
    }
}
