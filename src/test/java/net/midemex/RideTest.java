/*
 * Robolectric tests that drive the passenger's map screen and its follow-on activities, then check
 * the ride records held by the Backend that Host supplies. openMap signs in and opens
 * MainActivity; nextStep moves to the category step; requestRide goes on through payment and
 * request and returns the ride the backend then holds at status 1. The rating tests either push a
 * Firebase message that puts a rating sheet on the map, or open RatingActivity directly after
 * signIn. The backend's rides are shared between tests, which is why requestRide first resets the
 * statuses of rides left over from earlier tests.
 */
package net.midemex;

import static net.midemex.Host.find;
import static net.midemex.Host.handBack;
import static net.midemex.Host.opened;
import static net.midemex.Host.tap;
import static net.midemex.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import androidx.fragment.app.Fragment;
import backend.Backend;
import com.google.firebase.messaging.RemoteMessage;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import net.midemex.fragments.RatingBottomSheetFragment;
import net.midemex.network.RetrofitGenerator;
import net.midemex.service.FirebaseService;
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
    /**
     * Set by openMap or signIn; requestRide and the rating tests read its rides map.
     */
    private Backend backend;
    /**
     * Set only by openMap, so the helpers that use the map (nextStep, ratingSheet) need openMap or
     * requestRide to run first.
     */
    private MainActivity main;

    private void openMap() {
        backend = Host.backend();
        main = Host.openMap("passageiro@exemplo.com.br", "123456");
    }

    private void nextStep() {
        main.findViewById(R.id.btnMainNext).performClick();
        // The wait holds until the category list has at least one child view.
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
        // Each one-element array is passed to opened, which fills it with the Intent that started
        // the activity; handBack needs that Intent later to return the result.
        Intent[] toNew = new Intent[1], toSearch = new Intent[1];
        AddressNew route = opened(main, AddressNew.class, toNew);
        ViewGroup fields = route.findViewById(R.id.list_layout);
        // The last row of the route's field list is the one clicked, and the test treats it as the
        // destination field.
        fields.getChildAt(fields.getChildCount() - 1).findViewById(R.id.address_field).performClick();
        AddressActivity search = opened(route, AddressActivity.class, toSearch);
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("Ibirapuera", false);
        // tap returns whether it found and tapped a row with that text, so the wait goes on until
        // "Parque Ibirapuera" is among the results and has been tapped.
        Host.waitFor("the search results", () -> tap(search.findViewById(R.id.recyclerViewAddress), "Parque Ibirapuera"));
        handBack(route, toSearch[0], search);
        route.findViewById(R.id.btnDefine).performClick();
        // The route screen's result goes back to the map; after that the map holds the chosen
        // destination and hides the destination button.
        handBack(main, toNew[0], route);
        assertEquals("Parque Ibirapuera - Avenida Pedro Álvares Cabral", main.mapHelper.getDestinationAddressModel().getCompleteAddress());
        assertEquals(View.GONE, main.findViewById(R.id.bntDestination).getVisibility());
    }

    @Test
    public void categoriesShowTheirEstimatesOnceTheDestinationIsKnown() {
        openMap();
        nextStep();
        main.findViewById(R.id.bntDestination).performClick();
        // AddressNew is skipped here: the activity the map just started is answered directly with
        // code 5 and the extras of a destination (type "destiny", address, latitude, longitude).
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 5, new Intent().putExtra("type", "destiny")
                .putExtra("completeAddress", "Praça da Luz, 1").putExtra("latitude", -23.5347).putExtra("longitude", -46.635));
        View cards = main.findViewById(R.id.listCategory);
        // An estimate is taken to be present once some text containing "R$" shows in the cards.
        Host.waitFor("an estimate", () -> find(cards, "R$") != null);
        assertNotNull(find(cards, "Comum"));
    }

    /** Step 2, cash chosen, "request" (no card touched); the ride the backend now holds. */
    private Backend.M requestRide() {
        for (Backend.M r : Host.backend().rides.values()) {
            // Every ride at one of these statuses is set to 0, so that the status-1 filter at the
            // end finds only the ride this call creates and not one left by an earlier test.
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
        // getCurrentStep returns the step as a String, so the check compares with "3".
        Host.waitFor("step 3", () -> main.getCurrentStep().equals("3"));
        // If no ride reached status 1, orElseThrow raises NoSuchElementException and the calling
        // test fails.
        return backend.rides.values().stream().filter(r -> r.i("cdStatus") == 1).findFirst().orElseThrow();
    }

    @Test
    public void requestedRideIsHeldByTheBackendAndFollowed() {
        Backend.M ride = requestRide();
        assertEquals("Ana Passageira", ride.s("dsNomePassageiro"));
        assertEquals("Dinheiro", ride.s("dsFormaPagamento"));
        assertEquals(-23.5615, ride.d("nrLatitudeOrigem"), 1e-4);
        // The app's solicitation service must follow the same ride ID that the backend assigned.
        assertEquals(ride.s("cdCorrida"), ((MvpApp) main.getApplication()).getSolicitationService().getCurrentIdRide());
    }

    @Test
    public void cancelWithAReasonCancelsTheRideAtTheBackend() {
        Backend.M ride = requestRide();
        main.findViewById(R.id.floatCancel).performClick();
        // A confirmation dialog comes before the cancel screen; its positive button is what opens
        // CancelActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] req = new Intent[1];
        CancelActivity cancel = opened(main, CancelActivity.class, req);
        ListView reasons = cancel.findViewById(R.id.list_view);
        // The wait needs more than one reason, so that position 1, clicked next, exists.
        Host.waitFor("the reasons", () -> reasons.getAdapter() != null && reasons.getAdapter().getCount() > 1);
        shadowOf(reasons).performItemClick(1);
        cancel.findViewById(R.id.btnCancel).performClick();
        handBack(main, req[0], cancel);
        // A cancelled ride drops to status 0 at the backend, with cancellation type "2", and the
        // map goes back to step "1".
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
        // The chat list on the ride is empty until the sent message arrives at the backend.
        Host.waitFor("the message at the backend", () -> !ride.l("chat").isEmpty());
        assertEquals("Estou na portaria", ride.l("chat").get(0).s("dsMsg"));
    }

    /** The push of a finished ride whose rating is pending (status 5, c0 1) opens the rating sheet on the map. */
    private View ratingSheet(String idRide) {
        RemoteMessage push = new RemoteMessage.Builder("passageiro@fcm.googleapis.com")
                .setData(Map.of("tipo", "status_corrida", "status", "5", "c0", "1", "id", idRide)).build();
        // The service is built by Robolectric and onMessageReceived is called directly, so no real
        // Firebase delivery takes part.
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(push);
        return sheet(main);
    }

    /** The view of the rating sheet the map shows, once it is there. */
    private static View sheet(MainActivity on) {
        // A one-element array lets the lambda below hand back the view it finds.
        View[] sheet = new View[1];
        Host.waitFor("the rating sheet", () -> {
            for (Fragment f : on.getSupportFragmentManager().getFragments()) {
                // Only a RatingBottomSheetFragment that has a view and a showing dialog counts; if
                // several qualify, the last in the fragment list wins.
                if (f instanceof RatingBottomSheetFragment && f.getView() != null && ((RatingBottomSheetFragment) f).getDialog().isShowing()) sheet[0] = f.getView();
            }
            return sheet[0] != null;
        });
        return sheet[0];
    }

    /** The notes the web service offers for the ride itself ("C"), which a company sets up. */
    @SuppressWarnings("unchecked")
    private List<Object> rideNotes() throws ReflectiveOperationException {
        // Backend's "data" field is read by reflection along the path
        // data["avaliacao"][0]["itens"].
        Field data = Backend.class.getDeclaredField("data");
        data.setAccessible(true);
        // Map.get returns the stored list itself, so the test's add and remove change the
        // backend's own data.
        return (List<Object>) ((Map<?, ?>) ((List<?>) ((Map<?, ?>) data.get(backend)).get("avaliacao")).get(0)).get("itens");
    }

    @Test
    public void ratingSheetSendsTheNotesOfTheLevelChosenOnly() throws Exception {
        Backend.M ride = requestRide();
        // Status 5 marks the ride as finished, which the rating sheet needs.
        ride.put("cdStatus", 5);
        List<Object> notes = rideNotes();
        notes.add(List.of(13, "Ar-condicionado"));   // the better levels offer one note more than the worse ones
        try {
            View sheet = ratingSheet(ride.s("cdCorrida"));
            Host.waitFor("the stars", () -> sheet.findViewById(R.id.ratingStart1).isShown());
            sheet.findViewById(R.id.ratingStart1).performClick();
            // At one star "Atraso" must be on offer; tap returns true only if it found and tapped
            // it.
            assertTrue(tap(sheet, "Atraso"));
            sheet.findViewById(R.id.ratingStart5).performClick();   // a better level after all
            // "Ar-condicionado" is the note added above, so finding it shows that the five-star
            // level now lists the extra note.
            assertTrue(tap(sheet, "Ar-condicionado"));
            sheet.findViewById(R.id.sendRating).performClick();
            // The loop runs for pages 1 and 2, after the ride page already sent above.
            for (int page = 1; page < 3; page++) {   // driver, vehicle
                sheet.findViewById(R.id.ratingStart5).performClick();
                sheet.findViewById(R.id.sendRating).performClick();
            }
            // The backend marks the ride "avaliada" once the rating arrives.
            Host.waitFor("the rating at the backend", () -> ride.containsKey("avaliada"));
            // Only the note chosen at the last stars tapped is sent; "Atraso" from the one-star
            // level is dropped.
            assertEquals("Ar-condicionado", ride.s("dsAvaliacaoResposta"));
        } finally {
            // Removing the added note in finally restores the list for the other tests, even if an
            // assertion above fails.
            notes.remove(notes.size() - 1);
        }
    }

    @Test
    public void ratingSheetWithoutOptionsSendsNothing() {
        openMap();
        View none = ratingSheet("99999");   // a ride the web service offers no rating for
        // The sheet hides textRating once the empty answer for "99999" has come.
        Host.waitFor("the empty answer", () -> !none.findViewById(R.id.textRating).isShown());
        none.findViewById(R.id.sendRating).performClick();
        // The first sheet is closed so that the next sheet lookup cannot return it again.
        none.findViewById(R.id.close_sheet).performClick();
        // Port 1 on the loopback address is used so that every later call to the web service
        // fails.
        RetrofitGenerator.INSTANCE.setBaseUrl("http://127.0.0.1:1/");   // the web service can't be reached
        View unreached = ratingSheet("99999");
        unreached.findViewById(R.id.sendRating).performClick();
        // With the service out of reach, sending does not close the sheet.
        assertTrue(unreached.isShown());
    }

    @Test
    public void ratingSheetIsMadeAgainWhenTheMapIsRestored() {
        Backend.M ride = requestRide();
        ratingSheet(ride.s("cdCorrida"));
        // The sheet is looked up on the activity Host.restored returns, not on the old map.
        View sheet = sheet(Host.restored(main).get());
        Host.waitFor("the stars", () -> sheet.findViewById(R.id.ratingStart5).isShown());
    }

    @Test
    public void ratingAFinishedRideIsHeldByTheBackend() {
        Backend.M ride = requestRide();
        ride.put("cdStatus", 5);   // the driver finished it; the ride details open the rating (request 18)
        Intent open = new Intent(main, RatingActivity.class).putExtra("idRide", ride.i("cdCorrida"));
        RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, open).setup().get();
        // The loop stops early if the activity finishes before all three pages are sent.
        for (int page = 0; page < 3 && !rating.isFinishing(); page++) {   // ride, driver, vehicle
            Host.waitFor("the stars", () -> rating.findViewById(R.id.ratingStart5).isShown());
            rating.findViewById(R.id.ratingStart5).performClick();
            rating.findViewById(R.id.sendRating).performClick();
        }
        Host.waitFor("the rating to finish", rating::isFinishing);
        // The activity finishes with result code 19 after the last page.
        assertEquals(19, shadowOf(rating).getResultCode());
        // The ride page and the vehicle page each store their five stars as the string "5".
        assertEquals("5", ride.s("nrAvaliacao"));
        assertEquals("5", ride.s("nrAvaliacaoV"));
    }

    /** The rating screen of ride ID, for the signed-in passenger. */
    private static RatingActivity rating(int id) {
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(RatingActivity.class, new Intent().putExtra("idRide", id)).setup().get();
    }

    private void signIn() {
        backend = Host.backend();
        // Unlike openMap, this only waits for the login screen to finish and leaves main unset.
        Host.waitFor("the login", Host.logIn("passageiro@exemplo.com.br", "123456")::isFinishing);
    }

    @Test
    public void notesSentAreThoseShownChosenAtTheLastStarsTapped() {
        signIn();
        Backend.M ride = new Backend.M();   // a ride Carlos finished, as the service holds it
        // The ID comes from the number of rides held; with 3 rides it is "990003".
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
        // ratingOption3 exists only at five stars, so this checks that options are rebuilt for the
        // last level tapped.
        rating.findViewById(R.id.ratingOption3).performClick();   // the third note, which the first stars lack
        assertEquals("Preço justo", text(rating, R.id.ratingOption3));
        // One send for each of the three pages: ride, driver and vehicle.
        for (int page = 0; page < 3; page++) rating.findViewById(R.id.sendRating).performClick();
        Host.waitFor("the rating to finish", rating::isFinishing);
        assertEquals("Preço justo", ride.s("dsAvaliacaoResposta"));
    }

    @Test
    public void rideWithoutRatingItemsShowsNoPageAndSendsNothing() {
        signIn();
        RatingActivity rating = rating(1);   // no such ride at the service: no items
        // With no items, textRating is set to GONE and no rating page is shown.
        Host.waitFor("the empty reply", () -> rating.findViewById(R.id.textRating).getVisibility() == View.GONE);
        rating.findViewById(R.id.sendRating).performClick();
        // With nothing to rate, send leaves the activity open.
        assertFalse(rating.isFinishing());
    }

    @Test
    public void sendTappedBeforeTheRatingItemsArriveDoesNothing() {
        signIn();
        RetrofitGenerator.INSTANCE.setBaseUrl("http://127.0.0.1:1/");   // the service out of reach: the items never come
        RatingActivity rating = rating(1);
        // The tap comes before any reply can arrive, and the activity must stay open.
        rating.findViewById(R.id.sendRating).performClick();
        assertFalse(rating.isFinishing());
    }
}
