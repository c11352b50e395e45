/*
 * Drives the passenger's map screen under Robolectric through the ways an address is chosen. These
 * are the route screen's fields and nearby list, the address search with repository rows or Google
 * Places predictions, the more-results tabs, the favourites form, the edit screen and the address
 * list. Each test starts from a logged-in map screen and opens child screens from it. It returns
 * their results with handBack, so one-slot intent arrays carry each screen's intent from opened to
 * the matching handBack. Assertions read the pickup and destination kept by the map helper and by
 * the application, or the texts of fields.
 */
package net.midemex;

import static net.midemex.Host.drawer;
import static net.midemex.Host.find;
import static net.midemex.Host.handBack;
import static net.midemex.Host.opened;
import static net.midemex.Host.tap;
import static net.midemex.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;
import backend.Backend;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.maps.GoogleMap;
import java.util.HashMap;
import java.util.Map;
import net.midemex.fragments.HistoricFragment;
import net.midemex.model.AddressModel;
import net.midemex.model.GenericModel;
import net.midemex.network.RetrofitGenerator;
import net.midemex.service.UserService;
import net.midemex.ui.addFavoriteEdit.AddFavoriteActivity;
import net.midemex.ui.address.AddressActivity;
import net.midemex.ui.addressEdit.AddressEditActivity;
import net.midemex.ui.addressList.AddressListActivity;
import net.midemex.ui.addressNew.AddressNew;
import net.midemex.ui.authorization.AuthorizationActivity;
import net.midemex.ui.completed.CompletedActivity;
import net.midemex.ui.creditCard.CreditCardActivity;
import net.midemex.ui.favorites.FavoritesActivity;
import net.midemex.ui.main.MainActivity;
import net.midemex.ui.messages.MessagesActivity;
import net.midemex.ui.moreResults.MoreResultsActivity;
import net.midemex.ui.network.NetworkActivity;
import net.midemex.ui.payment.PaymentActivity;
import net.midemex.ui.perfil.PerfilActivity;
import net.midemex.ui.preference.PreferenceActivity;
import net.midemex.ui.rideList.RideListActivity;
import net.midemex.ui.running.RunningActivity;
import net.midemex.ui.shareSchedule.ShareScheduleActivity;
import net.midemex.ui.waitingAttest.WaitingAttestActivity;
import net.midemex.ui.waitingAuthorization.WaitingAuthorization;
import net.midemex.ui.waitingFinalization.WaitingFinalizationActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Addresses on the route and favourite screens, the address searches, and the map screen around them. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {
    private MainActivity main;
    private MvpApp app;
    /**
     * One-slot holders whose element is passed to handBack as the request intent when a screen
     * returns. toForm is reused for the favourites form, the payments, the edit screen and the
     * address list, so a later open replaces what an earlier one left.
     */
    private final Intent[] toRoute = new Intent[1], toSearch = new Intent[1], toForm = new Intent[1];

    /**
     * Runs before each test: it brings up the backend through Host, logs the passenger in on the
     * map screen, and keeps the application cast to MvpApp so tests can read the pickup and
     * destination it holds.
     */
    @Before
    public void openMap() {
        Host.backend();
        main = Host.openMap("passageiro@exemplo.com.br", "123456");
        app = (MvpApp) main.getApplication();
    }

    /**
     * Moves the map screen on one step, then blocks until the category list has at least one
     * child, so callers continue only once the categories have answered.
     */
    private void nextStep() {
        main.findViewById(R.id.btnMainNext).performClick();
        Host.waitFor("the categories", () -> ((ViewGroup) main.findViewById(R.id.listCategory)).getChildCount() > 0);
    }

    /** Step 2, then the route screen from "where to?". */
    private AddressNew route() {
        nextStep();
        main.findViewById(R.id.bntDestination).performClick();
        // The route screen's intent is kept in toRoute, which tests pass to handBack when they
        // return the route to main.
        return opened(main, AddressNew.class, toRoute);
    }

    /** Taps the address field, searches the repository for the query and picks the row showing the place. */
    private void pick(Activity caller, View field, String query, String place) {
        field.performClick();
        // Clicking the field starts the search screen, and its intent goes to toSearch for the
        // handBack below.
        AddressActivity search = opened(caller, AddressActivity.class, toSearch);
        ((SearchView) search.findViewById(R.id.searchView)).setQuery(query, false);
        // Rows arrive asynchronously, so the tap is retried inside waitFor until a row showing the
        // place is found and tapped.
        Host.waitFor(place, () -> tap(search.findViewById(R.id.recyclerViewAddress), place));
        // Hands the search's result to the caller, which fills the field it was opened from.
        handBack(caller, toSearch[0], search);
    }

    /** As pick, from the Google predictions that the search shows when "tipo_busca" is "COMUM". */
    private void googlePick(Activity caller, View field, String query, String place) {
        field.performClick();
        AddressActivity search = opened(caller, AddressActivity.class, toSearch);
        EditText input = search.findViewById(R.id.places_autocomplete_search_input);
        input.requestFocus();
        input.setText(query);
        // Predictions are not rows of recyclerViewAddress, so the whole window is searched for the
        // place's text.
        Host.waitFor("the predictions", () -> tap(search.getWindow().getDecorView(), place));
        handBack(caller, toSearch[0], search);
    }

    /** The new-favourite form, from the drawer's favourites. */
    private AddFavoriteActivity favouriteForm() {
        drawer(main, R.id.nav_favorite);
        // A fresh array is passed because the favourites screen is never handed back, while the
        // form's intent is kept in toForm.
        FavoritesActivity favorites = opened(main, FavoritesActivity.class, new Intent[1]);
        shadowOf(favorites).clickMenuItem(R.id.menu_add);
        return opened(favorites, AddFavoriteActivity.class, toForm);
    }

    @Test
    public void stopPickedOnTheRouteKeepsTheDestination() {
        AddressNew route = route();
        ViewGroup fields = route.findViewById(R.id.list_layout);
        // The destination is the last row of the route's field list.
        View destination = fields.getChildAt(fields.getChildCount() - 1);
        pick(route, destination.findViewById(R.id.address_field), "Ibirapuera", "Parque Ibirapuera");
        destination.findViewById(R.id.address_action).performClick();   // "+": a stop before the destination
        // The stop added by the destination's button is found second from last, so it sits between
        // the pickup and the destination.
        View stop = fields.getChildAt(fields.getChildCount() - 2);
        pick(route, stop.findViewById(R.id.address_field), "Luz", "Estação da Luz");
        // A repository pick shows the place's name and street joined by " - ".
        assertEquals("Estação da Luz - Praça da Luz, 1", ((EditText) stop.findViewById(R.id.address_field)).getText().toString());
        route.findViewById(R.id.btnDefine).performClick();
        handBack(main, toRoute[0], route);
        // After define and handBack, the destination must still be the place picked first, not the
        // stop picked later.
        assertEquals("Parque Ibirapuera - Avenida Pedro Álvares Cabral", main.mapHelper.getDestinationAddressModel().getCompleteAddress());
    }

    @Test
    public void favouriteAddedKeepsThePickup() {
        AddFavoriteActivity form = favouriteForm();
        pick(form, form.findViewById(R.id.form_address), "Ibirapuera", "Parque Ibirapuera");
        // The form fills its address only after the search returns, so the test waits for the text
        // to start with the place's name.
        Host.waitFor("the picked address", () -> text(form, R.id.form_address).startsWith("Parque Ibirapuera"));
        ((EditText) form.findViewById(R.id.form_nickname)).setText("Parque");
        form.findViewById(R.id.btnDefineAddress).performClick();
        // Saving finishes the form, and the pickup is checked only once that has happened.
        Host.waitFor("the favourite saved", form::isFinishing);
        // Saving a favourite must not change the pickup: both the map helper's copy and the
        // application's copy keep the starting address.
        assertEquals("Avenida Paulista, 1578", main.mapHelper.getInitAddressModel().getCompleteAddress());
        assertEquals("Avenida Paulista, 1578", app.getInitAddressModel().getCompleteAddress());
    }

    @Test
    public void nearbyPlacePickedBecomesTheDestination() {
        AddressNew route = route();
        // list_near is filled asynchronously, so the nearby place is tapped once it appears, with
        // no define press.
        Host.waitFor("the nearby places", () -> tap(route.findViewById(R.id.list_near), "Estação Consolação"));
        handBack(main, toRoute[0], route);
        assertEquals("Estação Consolação - Avenida Paulista, 2163", main.mapHelper.getDestinationAddressModel().getCompleteAddress());
    }

    @Test
    public void nearbyPlaceWithoutASpaceAfterTheCommaIsListedWithTheOthers() {
        // A place whose street and number are joined by a comma with no space, with an empty
        // dsNumero, so the number can come only from the text after the comma.
        Backend.M bakery = new Backend.M();   // a place the service knows, right by the pickup
        bakery.putAll(Map.of("id", "t-virgula", "dsNome", "Padaria Vírgula", "dsEndereco", "Rua Bela Cintra,300", "dsNumero", "", "lat", -23.5615, "lng", -46.6558));
        Host.backend().repository.put("t-virgula", bakery);
        try {
            AddressNew route = route();
            Host.waitFor("the nearby places", () -> tap(route.findViewById(R.id.list_near), "Padaria Vírgula"));
            handBack(main, toRoute[0], route);
            // The destination's number is the part after the comma: for "Street,300" it is "300",
            // though dsNumero was empty.
            assertEquals("300", main.mapHelper.getDestinationAddressModel().getNumber());
        } finally {
            // Removed in finally, so the repository loses the entry even when an assertion above
            // fails.
            Host.backend().repository.remove("t-virgula");
        }
    }

    @Test
    public void addressEditSplitsTheReturnedAddressAtItsFirstCommaAndKeepsTheRest() {
        // The edit screen is built on its own with type "init", with no map screen as its caller.
        AddressEditActivity edit = Robolectric.buildActivity(AddressEditActivity.class, new Intent().putExtra("type", "init")).setup().get();
        edit.findViewById(R.id.form_address).performClick();
        // The search intent started by the field is answered directly with receiveResult instead
        // of a real search screen.
        Intent pick = shadowOf(edit).getNextStartedActivity();
        // Result code 5 with one comma: splitting at the first comma puts the street in
        // form_address and "1500" in form_number.
        shadowOf(edit).receiveResult(pick, 5, new Intent().putExtra("completeAddress", "Rua Augusta,1500"));
        assertEquals("Rua Augusta", text(edit, R.id.form_address));
        assertEquals("1500", text(edit, R.id.form_number));
        // A second answer with two commas; the define button must return the complete address
        // exactly as received.
        shadowOf(edit).receiveResult(pick, 5, new Intent().putExtra("completeAddress", "Rua Augusta, 1500, Consolação"));
        edit.findViewById(R.id.btnDefineAddress).performClick();
        assertEquals("Rua Augusta, 1500, Consolação", shadowOf(edit).getResultIntent().getStringExtra("completeAddress"));
    }

    @Test
    public void editAndFavouriteFormsTakeTheNumberTheSearchSendsApart() throws Exception {
        // Setting tipo_busca to "COMUM" switches the search to the Google predictions that
        // googlePick taps.
        Host.setting(main, "tipo_busca", "COMUM");
        AddressEditActivity edit = Robolectric.buildActivity(AddressEditActivity.class, new Intent().putExtra("type", "init")).setup().get();
        googlePick(edit, edit.findViewById(R.id.form_address), "Pacaembu", "Estádio do Pacaembu");
        // The street keeps its ", s/n" suffix, while the number field is left empty.
        assertEquals("Praça Charles Miller, s/n", text(edit, R.id.form_address));
        assertEquals("", text(edit, R.id.form_number));   // "s/n" is the address's "no number"
        AddFavoriteActivity form = favouriteForm();
        googlePick(form, form.findViewById(R.id.form_address), "Congonhas", "Aeroporto de Congonhas");
        // The favourites form fills asynchronously, so its address is awaited rather than read at
        // once.
        Host.waitFor("the favourite's address", () -> text(form, R.id.form_address).equals("Av. Washington Luís, s/n"));
        assertEquals("", text(form, R.id.form_number));
    }

    @Test
    public void eachMoreResultsTabFillsTheFavouritesAddress() {
        AddFavoriteActivity form = favouriteForm();
        // One place and expected street per tab: the first and third tabs pick the same station,
        // and the second tab picks another.
        String[][] picks = {{"Estação da Luz", "Praça da Luz"}, {"Estação Consolação", "Avenida Paulista"}, {"Estação da Luz", "Praça da Luz"}};
        for (int tab = 0; tab < 3; tab++) {   // repository, nearby places ("Locais"), Google
            String place = picks[tab][0], street = picks[tab][1];
            form.findViewById(R.id.form_address).performClick();
            AddressActivity search = opened(form, AddressActivity.class, toSearch);
            ((SearchView) search.findViewById(R.id.searchView)).setQuery("Luz", true);
            Intent[] toMore = new Intent[1];
            // Submitting the query opens the more-results screen from the search, and toMore keeps
            // its intent for this round only.
            MoreResultsActivity more = opened(search, MoreResultsActivity.class, toMore);
            ViewPager pager = more.findViewById(R.id.viewpager_ride);
            pager.setCurrentItem(tab);
            // The fragment at the tab's index is taken from the pager's adapter, and its view is
            // searched for the place.
            androidx.fragment.app.Fragment list = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
            Host.waitFor(place, () -> tap(list.getView(), place));
            // Results go back in stacking order: more results to the search, then the search to
            // the form.
            handBack(search, toMore[0], more);
            handBack(form, toSearch[0], search);
            // The form's address must equal the street alone, with no place name before it.
            Host.waitFor(street, () -> text(form, R.id.form_address).equals(street));
        }
        // After three picks into the favourite's form, the application's pickup is unchanged and
        // no destination is set.
        assertEquals("Avenida Paulista, 1578", app.getInitAddressModel().getCompleteAddress());
        assertFalse(app.getDestinationAddressModel().isSet());
    }

    @Test
    public void googleSearchPicksFromThePlacesPredictions() throws Exception {
        Host.setting(main, "tipo_busca", "COMUM");
        AddressNew route = route();
        ViewGroup fields = route.findViewById(R.id.list_layout);
        // The last field row is the destination, and it is filled from a Google prediction.
        googlePick(route, fields.getChildAt(fields.getChildCount() - 1).findViewById(R.id.address_field), "Ibirapuera", "Parque Ibirapuera");
        route.findViewById(R.id.btnDefine).performClick();
        handBack(main, toRoute[0], route);
        // From a prediction, the complete address is the short street form followed by ", s/n".
        assertEquals("Av. Pedro Álvares Cabral, s/n", main.mapHelper.getDestinationAddressModel().getCompleteAddress());
        assertEquals("Avenida Pedro Álvares Cabral", main.mapHelper.getDestinationAddressModel().getPlace());   // the place picked, not the one before
    }

    @Test
    public void requiredNumberIsAskedOnTheAddressEditScreen() throws Exception {
        // With numero_obrigatorio set to "true", a pickup with no number stops the ride request.
        Host.setting(main, "numero_obrigatorio", "true");
        main.findViewById(R.id.address_card_view).performClick();
        AddressNew route = opened(main, AddressNew.class, toRoute);
        // The address card opens the route screen with the pickup as its first row, and the place
        // picked there has no number.
        pick(route, ((ViewGroup) route.findViewById(R.id.list_layout)).getChildAt(0).findViewById(R.id.address_field), "Ibirapuera", "Parque Ibirapuera");
        route.findViewById(R.id.btnDefine).performClick();
        handBack(main, toRoute[0], route);
        nextStep();
        main.findViewById(R.id.btnPayment).performClick();
        PaymentActivity pay = opened(main, PaymentActivity.class, toForm);
        Host.waitFor("the payments", () -> tap(pay.findViewById(R.id.list_recyclerview), "Dinheiro"));
        handBack(main, toForm[0], pay);
        // The request shows the number_required toast and opens the edit screen, whose intent
        // toForm then holds.
        main.findViewById(R.id.btnRequest).performClick();
        assertEquals(main.getString(R.string.number_required), ShadowToast.getTextOfLatestToast());
        AddressEditActivity edit = opened(main, AddressEditActivity.class, toForm);
        ((EditText) edit.findViewById(R.id.form_number)).setText("10");
        edit.findViewById(R.id.btnDefineAddress).performClick();
        handBack(main, toForm[0], edit);
        // The number typed on the edit screen becomes the pickup's number, and the pickup card's
        // street text ends with ", 10".
        assertEquals("10", main.mapHelper.getInitAddressModel().getNumber());
        Host.waitFor("the pickup card", () -> text(main, R.id.txtAddressStreet).endsWith(", 10"));
    }

    /** The favourite "Trabalho", saved at the web service as the favourites screen saves it. */
    private void saveFavourite() throws Exception {
        // The favourite belongs to the logged-in user, whose id is read from the data manager's
        // login, with the nickname "Trabalho", number "595" and latitude "-23.5605".
        Map<String, Object> p = new HashMap<>(Map.of("cdPessoaUsuario", app.getDataManager().getDataLoginModel().getId(), "dsApelido", "Trabalho",
                "dsLogradouroOrigem", "Rua Haddock Lobo", "dsNumeroOrigem", "595", "nrLatitudeOrigem", "-23.5605", "nrLongitudeOrigem", "-46.6640"));
        // Sent straight through the Retrofit interface and run synchronously with execute; the
        // answer is not checked.
        RetrofitGenerator.INSTANCE.getBaseInterfaceApi().requestWS(new GenericModel().salvarPessoaCorridaFavorito(p)).execute();
    }

    /** The pickup in the recent addresses, where a ride's request keeps it. */
    private void keepPickupInHistory() {
        // Only the pickup matters here: the destination is a bare AddressModel, and the tests
        // later look for the pickup among the recent addresses.
        new UserService(app.getDataManager(), app.getConfigService()).setAddressHistoric(app.getInitAddressModel(), new AddressModel("destiny"));
    }

    /** The more-results screen as the address screen opens it for a favourite's search of "Luz". */
    private Intent moreResults() {
        // The extras the test gives the screen: search text "Luz", an empty type and a radius of
        // 5000.
        return new Intent(main, MoreResultsActivity.class).putExtra("searchText", "Luz").putExtra("type", "").putExtra("radius", 5000);
    }

    /** The view of the more-results tab. */
    private static View page(MoreResultsActivity more, int tab) {
        ViewPager pager = more.findViewById(R.id.viewpager_ride);
        // Callers read this inside waitFor, so the tab's view is fetched again on each try.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
    }

    @Test
    public void addressListPickBecomesThePickup() throws Exception {
        saveFavourite();
        drawer(main, R.id.address_list);
        AddressListActivity list = opened(main, AddressListActivity.class, toForm);
        // The saved favourite is listed by its nickname, and tapping it ends the list with the
        // pick.
        Host.waitFor("the favourite", () -> tap(list.getWindow().getDecorView(), "Trabalho"));
        handBack(main, toForm[0], list);
        // The pickup card joins street and number with ", ", so the number "595" ends the text.
        Host.waitFor("the pickup card", () -> text(main, R.id.txtAddressStreet).equals("Rua Haddock Lobo, 595"));
        // The latitude must match the saved "-23.5605" within 1e-6.
        assertEquals(-23.5605, main.mapHelper.getInitAddressModel().getLat(), 1e-6);
    }

    @Test
    public void addressListTabsSurviveARestoreAndARotation() throws Exception {
        saveFavourite();
        keepPickupInHistory();
        for (String[] pick : new String[][]{{"Trabalho", "F"}, {"Avenida Paulista, 1578", "H"}}) {   // favourite, recent address
            drawer(main, R.id.address_list);
            // Host.restored gives a controller for the opened list, so the screen can be recreated
            // below.
            ActivityController<AddressListActivity> list = Host.restored(opened(main, AddressListActivity.class, toForm));
            Host.waitFor(pick[0], () -> find(list.get().getWindow().getDecorView(), pick[0]) != null);
            // recreate rebuilds the activity as a rotation would, and the row must show again in
            // the new instance before it is tapped.
            AddressListActivity rotated = list.recreate().get();
            Host.waitFor(pick[0] + " after the rotation", () -> tap(rotated.getWindow().getDecorView(), pick[0]));
            handBack(main, toForm[0], rotated);
            // The result is read from the rotated instance, the one that was tapped.
            assertEquals(pick[1], shadowOf(rotated).getResultIntent().getStringExtra("source"));
        }
    }

    @Test
    public void recentAddressPickedWhereNoAddressIsBeingChosenIsReturned() {
        keepPickupInHistory();
        drawer(main, R.id.address_list);
        AddressListActivity list = opened(main, AddressListActivity.class, toForm);
        // The recent-addresses fragment is added straight to the list screen's content, outside
        // its tabs, so the pick happens where no address field is being chosen.
        HistoricFragment recent = HistoricFragment.Companion.newInstance(list);
        list.getSupportFragmentManager().beginTransaction().add(android.R.id.content, recent).commitNow();
        Host.waitFor("the recent address", () -> tap(recent.getView(), "Avenida Paulista, 1578"));
        // The tap still finishes the list with result code 5 and source "H".
        assertEquals(5, shadowOf(list).getResultCode());
        assertEquals("H", shadowOf(list).getResultIntent().getStringExtra("source"));
    }

    @Test
    public void moreResultsTabsSurviveARestoreAndARotation() {
        for (int tab : new int[]{0, 2}) {   // repository, Google
            // Built on its own from moreResults, then wrapped by Host.restored so it can be
            // recreated.
            ActivityController<MoreResultsActivity> more = Host.restored(Robolectric.buildActivity(MoreResultsActivity.class, moreResults()).setup().get());
            ((ViewPager) more.get().findViewById(R.id.viewpager_ride)).setCurrentItem(tab);
            // The tab must list the station before the rotation.
            Host.waitFor("the results", () -> find(page(more.get(), tab), "Estação da Luz") != null);
            MoreResultsActivity rotated = more.recreate().get();
            ((ViewPager) rotated.findViewById(R.id.viewpager_ride)).setCurrentItem(1);   // "Locais" starts its search
            Host.waitFor("the results after the rotation", () -> tap(page(rotated, tab), "Estação da Luz"));
            Host.waitFor("the pick", rotated::isFinishing);
            // The tap finishes the rotated screen with result code 37.
            assertEquals(37, shadowOf(rotated).getResultCode());
        }
    }

    @Test
    public void addressListsLeftBeforeTheirAnswersComeStayQuiet() throws Exception {
        saveFavourite();
        drawer(main, R.id.address_list);
        // Host.started gives a controller, so the list's lifecycle can be driven by hand.
        ActivityController<AddressListActivity> list = Host.started(main, AddressListActivity.class, toForm);
        ActivityController<MoreResultsActivity> more = Robolectric.buildActivity(MoreResultsActivity.class, moreResults()).setup();
        ((ViewPager) more.get().findViewById(R.id.viewpager_ride)).setCurrentItem(2);   // the Google tab asks for its predictions
        list.pause().stop().destroy();   // the user leaves both at once
        more.pause().stop().destroy();
        long until = System.currentTimeMillis() + 3000;
        // There is no assertion: three seconds of wall time pass so that answers arriving after
        // both screens are destroyed get handled, and an exception while handling them fails the
        // test.
        Host.waitFor("the answers", () -> System.currentTimeMillis() > until);
    }

    @Test
    public void nearbyCarsAreShownOnTheMap() {
        // The chat is started through Host on the map screen before the markers are read.
        Host.startChat(main);
        GoogleMap map = main.mapHelper.mMap;
        // Carlos's car, free and within the square around the pickup (a car marker lies flat)
        Host.waitFor("the cars", () -> map.getMarkers().stream().anyMatch(m -> m.isFlat()
                && Math.abs(m.getPosition().latitude + 23.563) < 1e-6 && Math.abs(m.getPosition().longitude + 46.654) < 1e-6));
    }

    @Test
    public void offlineBannerIsShownAndHidden() {
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be put back after the offline check.
        NetworkInfo online = manager.getActiveNetworkInfo();
        View screen = main.getWindow().getDecorView();
        String banner = main.getString(R.string.you_are_offline);
        shadowOf(manager).setActiveNetworkInfo(null);
        // With no active network, the CONNECTIVITY_CHANGE broadcast must make the you_are_offline
        // text show somewhere in the window.
        main.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Host.waitFor("the banner", () -> find(screen, banner) != null);
        shadowOf(manager).setActiveNetworkInfo(online);
        // Restoring the saved network and broadcasting again must remove the banner.
        main.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Host.waitFor("the banner to go", () -> find(screen, banner) == null);
    }

    @Test
    public void eachDrawerItemStartsItsScreenOrIntent() {
        Map<Integer, String> starts = new HashMap<>();
        // Alternating menu ids and expected starts, either an activity class or an intent action;
        // classes become their names so that both kinds compare as strings.
        Object[] table = {R.id.my_data, PerfilActivity.class, R.id.address_list, AddressListActivity.class, R.id.cards, PaymentActivity.class,
                R.id.rides_itens, RideListActivity.class, R.id.rides_scheduled, ShareScheduleActivity.class, R.id.preferences, PreferenceActivity.class,
                R.id.authorizations, AuthorizationActivity.class, R.id.nav_payments, CreditCardActivity.class, R.id.nav_completed, CompletedActivity.class,
                R.id.nav_favorite, FavoritesActivity.class, R.id.nav_rides, RunningActivity.class, R.id.nav_messages, MessagesActivity.class,
                R.id.nav_accredited, NetworkActivity.class, R.id.nav_ateste, WaitingAttestActivity.class, R.id.nav_autorization, WaitingAuthorization.class,
                R.id.nav_finalization, WaitingFinalizationActivity.class, R.id.call_central, Intent.ACTION_DIAL, R.id.sugestion, Intent.ACTION_CHOOSER,
                R.id.rate_app, Intent.ACTION_VIEW, R.id.terms, Intent.ACTION_VIEW, R.id.share, Intent.ACTION_CHOOSER, R.id.logout, MainActivity.class};
        for (int i = 0; i < table.length; i += 2) {
            starts.put((Integer) table[i], table[i + 1] instanceof Class ? ((Class<?>) table[i + 1]).getName() : (String) table[i + 1]);
        }
        Menu menu = Host.menu(main);
        // corporate is 1 when the authorizations item is visible and 0 otherwise.
        int shown = 0, corporate = menu.findItem(R.id.authorizations).isVisible() ? 1 : 0;   // authorizations: corporate users only
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are skipped, and each shown item must have an entry in the table.
            if (!menu.getItem(i).isVisible()) continue;
            String title = menu.getItem(i).getTitle().toString(), expected = starts.get(menu.getItem(i).getItemId());
            assertNotNull(title + " has no expected start", expected);
            drawer(main, menu.getItem(i).getItemId());
            // getNextStartedActivity takes the intent this item started, so each item's start is
            // read on its own.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertNotNull(title + " started nothing", next);
            // An intent with a component is compared by class name, and one without, such as a
            // dial or a chooser, by its action.
            assertEquals(title, expected, next.getComponent() != null ? next.getComponent().getClassName() : next.getAction());
            shown++;
        }
        // The table has 22 ids, one of them authorizations, so 21 items must be shown without it
        // and 22 with it.
        assertEquals(starts.size() - 1 + corporate, shown);
    }
}
