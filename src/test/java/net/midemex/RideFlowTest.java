/*
 * Follows a ride through MainActivity and the screens it opens, against the shared backend whose
 * rides, survey answers and calls the tests inspect. The helpers build on one another: next loads
 * the categories and pay picks a payment row. request presses request, and ride waits until the
 * backend holds one more ride and the app has taken the reply. requested reaches step 3, and
 * accepted has the driver's side accept and waits for the status poll to show the driver. Waits
 * either advance the main looper's clock (passTime) so timed polls fire, or only idle it (settle)
 * so no poll can cause the change. Some tests point Retrofit elsewhere with setBaseUrl and call
 * Host.backend() again to reach the backend once more.
 */
package net.midemex;

import static net.midemex.Host.find;
import static net.midemex.Host.handBack;
import static net.midemex.Host.opened;
import static net.midemex.Host.tap;
import static net.midemex.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import backend.Backend;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.midemex.model.CarMarkerModel;
import net.midemex.model.GenericModel;
import net.midemex.network.RetrofitGenerator;
import net.midemex.service.ConnectXmpp;
import net.midemex.service.FirebaseService;
import net.midemex.ui.authorization.AuthorizationActivity;
import net.midemex.ui.classificators.ClassificatorsActivity;
import net.midemex.ui.main.MainActivity;
import net.midemex.ui.main.MainMvpView;
import net.midemex.ui.main.MainPresenter;
import net.midemex.ui.payment.PaymentActivity;
import net.midemex.ui.preference.PreferenceActivity;
import net.midemex.ui.rideDetails.RideDetailsActivity;
import net.midemex.ui.schedule.ScheduleActivity;
import net.midemex.ui.searchAut.SearchAutActivity;
import net.midemex.ui.searchAuthorized.SearchAuthorizedActivity;
import net.midemex.ui.survey.SurveyActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** A ride set up and followed on the map: category, survey, contract, forms, schedule, preferences, driver, calls. */
@RunWith(RobolectricTestRunner.class)
public class RideFlowTest {
    /**
     * Set in openMap before each test. Its ride list still holds rides from earlier tests, which
     * is why counts are taken before each request.
     */
    private Backend backend;
    private MainActivity main;
    /**
     * The map's presenter, read for its car markers and driver marker and called directly for a
     * ride's status.
     */
    private MainPresenter<MainMvpView> presenter;
    /**
     * Set only by chatId and destroyed by closeChat after each test that made it.
     */
    private ServiceController<ConnectXmpp> chat;

    /** The passenger's map; rides earlier tests left running are ended, so no request is taken for a second one. */
    @Before
    public void openMap() {
        backend = Host.backend();
        // Every ride whose cdStatus is one of the listed values is set to 0, so no earlier ride
        // counts as still running for this passenger.
        for (Backend.M r : backend.rides.values()) {
            if (List.of(1, 19, 2, 3, 4).contains(r.i("cdStatus"))) r.put("cdStatus", 0);
        }
        main = Host.openMap("passageiro@exemplo.com.br", "123456");
        presenter = main.getMMainPresenter();
    }

    @After
    public void closeChat() {
        if (chat != null) chat.destroy();
    }

    /** Time passing on the device: timed polls come due. */
    private static boolean passTime() {
        // Moves the main looper's clock one second and runs every delayed message that comes due.
        // It returns true so it can head an && in a wait condition and run on every poll round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return true;
    }

    /** Waits for the screen without letting time pass, so no timed poll can be what changed it. */
    private static void settle(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds. Each round runs only messages already due,
        // and the sleep gives network threads time to post their replies.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final check, so a timeout fails with WHAT as its message.
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * The chat connection reports its id (a guest's here: the passenger's chat account would be made
     * by the company's server); gives it back once the app holds it.
     */
    private String chatId() {
        // A user name built from nanoTime gives each call a new guest account, so no earlier
        // test's account is reused.
        Intent start = new Intent(main, ConnectXmpp.class).putExtra("user", "p" + System.nanoTime()).putExtra("pwd", "");
        // startCommand(0, 1) passes no flags and start id 1. The controller is kept so closeChat
        // can destroy the service.
        chat = Robolectric.buildService(ConnectXmpp.class, start).create().startCommand(0, 1);
        // The connection writes its id into the DataManager once it has one; until then
        // getJabberId returns an empty string.
        Host.waitFor("the chat id", () -> !((MvpApp) main.getApplication()).getDataManager().getJabberId().isEmpty());
        return ((MvpApp) main.getApplication()).getDataManager().getJabberId();
    }

    private void next() {
        main.findViewById(R.id.btnMainNext).performClick();
        // The list's child count counts card views, so the wait ends once at least one card is
        // laid out.
        Host.waitFor("the categories", () -> ((ViewGroup) main.findViewById(R.id.listCategory)).getChildCount() > 0);
    }

    private void pay(String name) {
        main.findViewById(R.id.btnPayment).performClick();
        Intent[] req = new Intent[1];
        PaymentActivity pay = opened(main, PaymentActivity.class, req);
        RecyclerView list = pay.findViewById(R.id.list_recyclerview);
        // Each round either taps the named row or scrolls half a list height further, so rows
        // below the visible part are reached in later rounds.
        Host.waitFor("the payments", () -> {   // scrolled down until the row shows
            if (tap(list, name)) return true;
            list.scrollBy(0, list.getHeight() / 2);
            return false;
        });
        // Delivers the payment screen's result to the request the map made.
        handBack(main, req[0], pay);
    }

    /** The ride the backend took after it held BEFORE rides. */
    private Backend.M ride(int before) {
        Host.waitFor("the ride at the backend", () -> backend.rides.size() > before);
        Host.waitFor("the app to take the reply", () -> !main.isSolicitationRunning());   // not left to the next test
        // The value at index BEFORE, in the iteration order of the backend's rides, is taken to be
        // the ride added after the count was made.
        return new ArrayList<>(backend.rides.values()).get(before);
    }

    private Backend.M request() {
        // Counted before the click so ride can tell the new ride from earlier ones.
        int before = backend.rides.size();
        main.findViewById(R.id.btnRequest).performClick();
        return ride(before);
    }

    /** A ride paid in cash, requested and followed (step 3). */
    private Backend.M requested() {
        next();
        pay("Dinheiro");
        Backend.M ride = request();
        // getCurrentStep returns a String, so the step is compared with "3".
        Host.waitFor("step 3", () -> main.getCurrentStep().equals("3"));
        return ride;
    }

    /** The driver's side moves the ride on (aceita: the nearest free driver, Carlos, takes it). */
    private static void driver(Backend.M ride, String opt) throws Exception {
        // The ride and passenger codes come from the backend's own record of the ride, and opt
        // names the status change.
        Map<String, Object> p = Map.of("cdPessoaUsuario", ride.s("cdPessoaUsuario"), "cdCorrida", ride.s("cdCorrida"), "opt", opt);
        // execute() sends the request synchronously on the test thread, so the backend has changed
        // the status before this method returns.
        RetrofitGenerator.INSTANCE.getBaseInterfaceApi().requestWS(new GenericModel().corridaTrocaStatus(p)).execute();
    }

    /** An accepted ride, once the map's status poll has shown its driver. */
    private Backend.M accepted() throws Exception {
        Backend.M ride = requested();
        driver(ride, "aceita");
        // passTime runs first in each round so the status poll can fire before the driver's name
        // is read from the card.
        Host.waitFor("the driver", () -> passTime() && text(main, R.id.driverName).equals("Carlos Motorista"));
        return ride;
    }

    /** Acts for the passenger's company: the profile picked in the screen the menu header opens. */
    private void corporate() {
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.bloc_auth).performClick();
        Intent[] req = new Intent[1];
        AuthorizationActivity auth = opened(main, AuthorizationActivity.class, req);
        // Taps the company row once the list shows it; handBack then returns the choice to the
        // map.
        Host.waitFor("the companies", () -> tap(auth.getWindow().getDecorView(), "Empresa Exemplo Ltda"));
        handBack(main, req[0], auth);
    }

    /** The first screen FROM started for ACTION. */
    private static Intent started(Activity from, String action) {
        // Drains the started intents in order and skips the others, such as screens opened
        // earlier, until one carries ACTION.
        for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
            if (action.equals(i.getAction())) return i;
        }
        // Reached when the queue is empty and no intent matched.
        throw new AssertionError("no " + action);
    }

    @Test
    public void firstCategoryIsSelectedOnceLoadedAndGoesInTheRequestWithTheChatId() {
        // The chat id is made before the request so the request can carry it.
        String jid = chatId();
        next();
        // The spinner is hidden once the categories are shown.
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());
        pay("Dinheiro");
        Backend.M ride = request();
        // With no card tapped, the request carries category 1, the first card.
        assertEquals("1", ride.s("cdAtendimentoCategoria"));
        assertEquals(jid, ride.s("dsJIDUsuario"));
    }

    @Test
    public void nearbyCarsAreAskedAroundThePickupOnceItMoves() {
        chatId();
        // Two cars near the first pickup confirm that the nearby-cars poll is running before the
        // pickup moves.
        Host.waitFor("the cars near the MASP", () -> presenter.getArrayMarkers().size() == 2);
        main.findViewById(R.id.address_card_view).performClick();
        // The address result is delivered straight to the intent the card click started, with
        // result code 5, type "init" and the new coordinates.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 5, new Intent().putExtra("type", "init")
                .putExtra("completeAddress", "Rodoviária Tietê").putExtra("latitude", -23.5163).putExtra("longitude", -46.6253));
        // Eduardo's car (9004) waits by the bus station, out of reach of the MASP.
        Host.waitFor("the car near the new pickup", () -> passTime()
                && presenter.getArrayMarkers().stream().anyMatch(car -> car.getId().equals("9004")));
    }

    @Test
    public void tappedLastCardIsSelectedAndItsSurveyAnswerGoesInTheRequest() {
        next();
        pay("Dinheiro");
        // Van is the last card. tap returns true once it has found the card and clicked it.
        assertTrue(tap(main.findViewById(R.id.listCategory), "Van"));
        int before = backend.rides.size();
        // Requesting the Van opens its survey first; the ride reaches the backend only after the
        // survey is handed back.
        main.findViewById(R.id.btnRequest).performClick();
        Intent[] req = new Intent[1];
        SurveyActivity survey = opened(main, SurveyActivity.class, req);
        // On the first page an option is chosen, then OK moves to the next page.
        find(survey.getWindow().getDecorView(), "De 5 a 7").performClick();
        survey.findViewById(R.id.btnOk).performClick();
        ViewGroup page = survey.findViewById(R.id.surveyLayout);
        ((TextInputLayout) page.getChildAt(1)).getEditText().setText("Duas malas");
        survey.findViewById(R.id.btnOk).performClick();
        handBack(main, req[0], survey);
        Backend.M ride = ride(before);
        assertEquals("3", ride.s("cdAtendimentoCategoria"));
        // The latest stored answer is the one this survey just sent.
        Backend.M answer = backend.surveyAnswers.get(backend.surveyAnswers.size() - 1);
        // The ride carries the same uiEnqueteRegistro, which links it to this answer.
        assertEquals(answer.s("uiEnqueteRegistro"), ride.s("uiEnqueteRegistro"));
        assertEquals("1", answer.s("cdEnquete"));   // the Van's survey
        // Item index 1 holds the answer typed on the second page.
        assertEquals("Duas malas", answer.l("itens").get(1).s("dsResposta"));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void cardRecycledForALowerPriceLevelLightsOnlyItsCoins() {
        next();
        RecyclerView list = main.findViewById(R.id.listCategory);
        RecyclerView.Adapter cards = list.getAdapter();
        // A single holder is created and then bound twice, which reproduces a recycled card.
        RecyclerView.ViewHolder card = cards.createViewHolder(list, cards.getItemViewType(0));
        cards.bindViewHolder(card, 2);   // Van, price level 3
        cards.bindViewHolder(card, 0);   // Comum, level 1
        // After binding to level 1, the first coin is green and the second must no longer be,
        // although the level 3 binding had colored it.
        assertEquals(Color.GREEN, ((TextView) card.itemView.findViewById(R.id.coin1)).getCurrentTextColor());
        assertNotEquals(Color.GREEN, ((TextView) card.itemView.findViewById(R.id.coin2)).getCurrentTextColor());
    }

    private void contract(String number) {
        main.findViewById(R.id.btnRequest).performClick();
        // Requesting with this payment opens a dialog for the contract number, and its positive
        // button sends it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void contractRefusedThenAcceptedGoesInTheRequest() {
        corporate();
        next();
        pay("Faturado por contrato");
        // Counted before the refused attempt, so the first new ride found later is the one made
        // with the accepted number.
        int before = backend.rides.size();
        contract("9999");
        // The refused number makes no ride; the toast shows the service's message.
        Host.waitFor("the refusal", () -> "Contrato não encontrado.".equals(ShadowToast.getTextOfLatestToast()));
        contract("1002");
        // ride(before) waits for the first ride added after the count, which must carry the
        // accepted number.
        assertEquals("1002", ride(before).s("nrContrato"));
    }

    /** The classificator form a company's invoiced request opens. */
    private ClassificatorsActivity form(Intent[] req) {
        corporate();
        next();
        pay("Faturado (empresa)");
        // With the company's invoiced payment, request opens the classificator form instead of
        // sending the ride.
        main.findViewById(R.id.btnRequest).performClick();
        ClassificatorsActivity form = opened(main, ClassificatorsActivity.class, req);
        // The form is ready once a view with the "Centro de custo" label is present.
        Host.waitFor("the form", () -> find(form.getWindow().getDecorView(), "Centro de custo") != null);
        return form;
    }

    @Test
    public void classificatorFormAsksTheRequiredFieldThenGoesInTheRequest() {
        int before = backend.rides.size();
        Intent[] req = new Intent[1], pick = new Intent[1];
        ClassificatorsActivity form = form(req);
        // Pressing call while the required field is empty shows the field_any_required toast and
        // keeps the form open.
        form.findViewById(R.id.btnCallCab).performClick();
        assertEquals(form.getString(R.string.field_any_required, "Centro de custo"), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertTrue(tap(form.getWindow().getDecorView(), "Centro de custo"));
        // Tapping the field opens the value search for it.
        SearchAutActivity search = opened(form, SearchAutActivity.class, pick);
        ListView values = search.findViewById(R.id.list_recyclerview);
        Host.waitFor("the values", () -> values.getAdapter() != null && values.getAdapter().getCount() > 0);
        assertEquals("Comercial", values.getAdapter().getItem(0).toString());
        // Picking the first value sends it back to the form through handBack.
        shadowOf(values).performItemClick(0);
        handBack(form, pick[0], search);
        // The second press passes the check; the form's result then reaches the map's request.
        form.findViewById(R.id.btnCallCab).performClick();
        handBack(main, req[0], form);
        assertEquals("Comercial", ride(before).s("dsClassificador1"));
    }

    /** On the form screen: another authorized person picked from the search, whose form is added as the last tab. */
    private void addForm(ClassificatorsActivity form, int tabs) {
        // The add item opens the search for authorized people.
        shadowOf(form).clickMenuItem(R.id.menu_add);
        Intent[] pick = new Intent[1];
        SearchAuthorizedActivity search = opened(form, SearchAuthorizedActivity.class, pick);
        RecyclerView people = search.findViewById(R.id.list_recyclerview);
        Host.waitFor("the people", () -> people.getChildCount() > 0);
        // The first person listed is picked.
        people.getChildAt(0).performClick();
        handBack(form, pick[0], search);
        ViewPager pager = form.findViewById(R.id.viewpager_classificators);
        // TABS is the page count expected after the person's form has been added.
        Host.waitFor("the new form", () -> pager.getAdapter().getCount() == tabs);
    }

    @Test
    public void formAddedAfterTheLastWasRemovedIsTheOneShown() {
        ClassificatorsActivity form = form(new Intent[1]);
        // A second page is added, removed with the remove button, then added again, so the
        // expected count is 2 both times.
        addForm(form, 2);
        form.findViewById(R.id.btnRemoveTab).performClick();
        addForm(form, 2);
        FragmentPagerAdapter forms = (FragmentPagerAdapter) ((ViewPager) form.findViewById(R.id.viewpager_classificators)).getAdapter();
        // The re-added page at index 1 must be attached to the activity, not only returned by the
        // adapter.
        Host.waitFor("the new form's page", () -> forms.getItem(1).isAdded());
    }

    @Test
    public void preferencesAreAskedForTheBranchTheSettingsName() throws Exception {
        // A company of another branch ships its code in the settings; the service serves that branch.
        Host.setting(main, "cd_filial", "134");
        // The backend is given the same branch as the app's settings.
        backend.filial = "134";
        try {
            next();
            main.findViewById(R.id.btnPreference).performClick();
            PreferenceActivity prefs = opened(main, PreferenceActivity.class, new Intent[1]);
            // The wait passes once the branch's "Aceita animais" preference is listed.
            Host.waitFor("the branch's preferences", () -> find(prefs.findViewById(R.id.list_recyclerview), "Aceita animais") != null);
        } finally {
            // Restored in finally so later tests see branch 133 even if the wait fails.
            backend.filial = "133";
        }
    }

    /**
     * A new text is searched (as the screens do once typing pauses) while the web service still
     * holds the first search's reply (its handler runs under the stand-in's lock): only the new
     * text's results are listed.
     */
    @Test
    public void valueSearchListsOnlyTheLastTextsValues() throws InterruptedException {
        Intent[] req = new Intent[1], pick = new Intent[1];
        ClassificatorsActivity form = form(req);
        assertTrue(tap(form.getWindow().getDecorView(), "Centro de custo"));
        SearchAutActivity search;
        // While the test holds the backend's monitor, the backend cannot answer the first search,
        // so the second search starts before the first reply arrives.
        synchronized (backend) {
            search = opened(form, SearchAutActivity.class, pick);
            Thread.sleep(500);   // the first search's request goes out
            // The second search, with a text that matches one value.
            search.getSearchAuts("Fin");
        }
        ListView values = search.findViewById(R.id.list_recyclerview);
        Host.waitFor("the values", () -> values.getAdapter().getCount() > 0);
        Thread.sleep(500);   // both replies are in
        // Runs any late delivery of the first reply, which must neither replace nor add to the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one value shows that the first search's results were dropped.
        assertEquals(1, values.getAdapter().getCount());
        assertEquals("Financeiro", values.getAdapter().getItem(0).toString());
    }

    @Test
    public void authorizedSearchListsOnlyTheLastTextsPeople() throws InterruptedException {
        Intent[] req = new Intent[1], pick = new Intent[1];
        ClassificatorsActivity form = form(req);
        shadowOf(form).clickMenuItem(R.id.menu_add);
        SearchAuthorizedActivity search;
        synchronized (backend) {
            search = opened(form, SearchAuthorizedActivity.class, pick);
            Thread.sleep(500);   // the first search's request goes out
            // The second search, with a name that matches one person.
            search.getSearchAuthorizeds("Gil");
        }
        RecyclerView people = search.findViewById(R.id.list_recyclerview);
        Host.waitFor("Gil Gestor", () -> find(people, "Gil Gestor") != null);
        Thread.sleep(500);   // both replies are in
        shadowOf(Looper.getMainLooper()).idle();
        // One row shows that the earlier search's people were not added.
        assertEquals(1, people.getAdapter().getItemCount());
    }

    @Test
    public void scheduledRequestGoesForTheChosenTime() {
        next();
        pay("Dinheiro");
        main.findViewById(R.id.btnSchedule).performClick();
        Intent[] req = new Intent[1];
        ScheduleActivity schedule = opened(main, ScheduleActivity.class, req);
        // Tomorrow at 10:30 local time; the seconds are left as they are, and the minute-level
        // format below ignores them.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        at.set(Calendar.HOUR_OF_DAY, 10);
        at.set(Calendar.MINUTE, 30);
        ((SingleDateAndTimePicker) schedule.findViewById(R.id.datePicker)).setDefaultDate(at.getTime());
        schedule.findViewById(R.id.btnSchedule).performClick();
        handBack(main, req[0], schedule);
        Backend.M ride = request();
        assertEquals("1", ride.s("stAgendamento"));
        // The ride's time is compared in the dd/MM/yyyy HH:mm format, in the device's default time
        // zone.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(at.getTime()), ride.s("dtCorrida"));
    }

    @Test
    public void chosenPreferenceGoesInTheRequest() {
        next();
        pay("Dinheiro");
        main.findViewById(R.id.btnPreference).performClick();
        Intent[] req = new Intent[1];
        PreferenceActivity prefs = opened(main, PreferenceActivity.class, req);
        Host.waitFor("the preferences", () -> tap(prefs.findViewById(R.id.list_recyclerview), "Aceita animais"));
        // Back closes the preferences screen and hands the choice to the map.
        prefs.onBackPressed();
        handBack(main, req[0], prefs);
        Host.waitFor("the preference on the map", () -> text(main, R.id.btnPreferenceText).equals("Aceita animais"));
        // The request carries the code of the chosen preference.
        assertEquals("3", request().s("cdAtendimentoPreferencia"));
    }

    @Test
    public void driversMarkerIsPlacedWhereThePositionPollFindsHim() throws Exception {
        Backend.M ride = accepted();
        // The marker comes from the position poll, which fires only as time passes.
        Host.waitFor("the driver's marker", () -> passTime() && presenter.getDriverMarker() != null);
        CarMarkerModel driver = presenter.getDriverMarker();
        assertEquals(ride.s("cdPessoaMotorista"), driver.getId());
        // On his way from his stand (-23.563, -46.654) to the pickup (-23.5615, -46.6558).
        LatLng at = driver.getMarker().getPosition();
        // A tolerance of 0.002 around -23.562 and -46.655 covers the stand and the pickup in both
        // coordinates, so any point between them passes.
        assertEquals(-23.562, at.latitude, 0.002);
        assertEquals(-46.655, at.longitude, 0.002);
    }

    @Test
    public void statusPushShowsTheAcceptedRidesDriver() throws Exception {
        Backend.M ride = requested();
        driver(ride, "aceita");
        // A data-only push that names the ride and a status.
        RemoteMessage push = new RemoteMessage.Builder("passageiro@fcm.googleapis.com")
                .setData(Map.of("tipo", "status_corrida", "status", "19", "id", ride.s("cdCorrida"))).build();
        // The service is created and called directly; no messaging connection is used.
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(push);
        // settle, not waitFor with passTime, so the driver's name must come from the push and not
        // from the timed status poll.
        settle("the driver on the ride card", () -> text(main, R.id.driverName).equals("Carlos Motorista"));
    }

    @Test
    public void pushWhileInTheBackgroundIsNotifiedInAChannelTheAppMade() {
        // The app's only process is reported as cached, so the push arrives while the app is in
        // the background.
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(main.getPackageName(), 1, null);
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) main.getSystemService(Activity.ACTIVITY_SERVICE)).setProcesses(List.of(app));
        RemoteMessage push = new RemoteMessage.Builder("passageiro@fcm.googleapis.com")
                .setData(Map.of("tipo", "status_corrida", "status", "19", "title", "Corrida aceita", "body", "Carlos está a caminho")).build();
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(push);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Activity.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The first notification posted must name a channel that the manager holds.
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        assertEquals("Corrida aceita", shadowOf(shown).getContentTitle());
    }

    @Test
    public void callingTheDriverDialsTheNumberTheServiceGave() throws Exception {
        accepted();
        main.findViewById(R.id.floatCall).performClick();
        // the system asks the passenger, who lets the app make calls
        assertEquals(1112, shadowOf(main).getLastRequestedPermission().requestCode);
        // Robolectric does not answer a permission request by itself, so the permission is granted
        // and the result handler is called by hand with the same code.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.onRequestPermissionsResult(1112, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The number is the scheme-specific part of the call intent's URI, trimmed of spaces.
        assertEquals("11955550001", started(main, Intent.ACTION_CALL).getData().getSchemeSpecificPart().trim());
    }

    @Test
    public void callApiConnectsPassengerAndDriverAtTheService() throws Exception {
        accepted();
        // A company that has calls placed by its call service ships this setting as "api".
        Host.setting(main, "mecanismo_ligacao_telefonica", "api");
        // Counted before the click so the new call is found by its index.
        int before = backend.calls.size();
        main.findViewById(R.id.floatCall).performClick();
        Host.waitFor("the call at the service", () -> backend.calls.size() > before);
        Backend.M call = backend.calls.get(before);
        assertEquals("200", call.s("code"));
        // The call goes from the passenger's number to the driver's number, the same one the dial
        // test expects.
        assertEquals("11987654321", call.s("origem"));
        assertEquals("11955550001", call.s("destino"));
    }

    @Test
    public void rideMenuOpensTheDetailsWithTheHistory() {
        requested();
        main.findViewById(R.id.floatInfo).performClick();
        RideDetailsActivity details = opened(main, RideDetailsActivity.class, new Intent[1]);
        // The details screen loads the ride; its start address must name the pickup.
        Host.waitFor("the details", () -> text(details, R.id.rideInit).contains("Avenida Paulista"));
        RecyclerView history = details.findViewById(R.id.list_near);
        // The history list loads on its own, so the wait checks for both the adapter and the row
        // text.
        Host.waitFor("the history", () -> history.getAdapter() != null && find(history, "Aguardando táxi") != null);
    }

    /** The service out of reach: each request fails at once. */
    private static void offline() {
        // Nothing listens on port 1 of localhost, so the connection is refused at once instead of
        // timing out.
        RetrofitGenerator.INSTANCE.setBaseUrl("http://127.0.0.1:1/");
    }

    /** A vehicle's position as the chat server sends it (ConnectXmpp hands it on this way). */
    private void xmppPosition(String json) {
        // setPackage limits the broadcast to this app, so the map's receiver gets the JSON under
        // "message".
        main.sendBroadcast(new Intent("net.midemex.update.location").setPackage(main.getPackageName()).putExtra("message", json));
    }

    @Test
    public void nearbyCarsPollGoesOnAfterAFailedRequest() throws Exception {
        chatId();
        Host.waitFor("the cars near the MASP", () -> presenter.getArrayMarkers().size() == 2);
        offline();
        main.findViewById(R.id.address_card_view).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 5, new Intent().putExtra("type", "init")
                .putExtra("completeAddress", "Rodoviária Tietê").putExtra("latitude", -23.5163).putExtra("longitude", -46.6253));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));   // the next poll, which fails
        for (int i = 0; i < 50; i++) {   // its failure comes back
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Once the backend is reached again, the car near the new pickup appears only if the poll
        // was scheduled again after its failure.
        Host.backend();
        Host.waitFor("the car near the new pickup", () -> passTime()
                && presenter.getArrayMarkers().stream().anyMatch(car -> car.getId().equals("9004")));
    }

    /** The driver accepts; the status reply names him, and the position poll it starts fails. */
    private void acceptedOffline() throws Exception {
        Backend.M ride = requested();
        driver(ride, "aceita");
        // Asks for the ride's status at once, so the reply names the driver and starts the
        // position poll before the service goes offline.
        presenter.getStatusRide(main, ride.s("cdCorrida"));
        offline();
        // The failed request is logged under GET_VEHICLE; settle keeps any later poll from firing.
        settle("the failed position poll", () -> !ShadowLog.getLogsForTag("GET_VEHICLE").isEmpty());
    }

    @Test
    public void driverPositionPollGoesOnAfterAFailedRequest() throws Exception {
        acceptedOffline();
        Host.backend();
        // The marker can only come from a poll that ran again after the failure.
        Host.waitFor("the driver's marker", () -> passTime() && presenter.getDriverMarker() != null);
    }

    @Test
    public void firstDriverFixWithoutHeadingPlacesHisMarker() throws Exception {
        acceptedOffline();
        // This fix has no heading field, yet it must still place the marker.
        xmppPosition("[{\"lt\":\"-23.562\",\"lg\":\"-46.655\",\"cp\":\"9001\",\"cf\":\"133\",\"fx\":1,\"tv\":1}]");
        settle("the driver's marker", () -> presenter.getDriverMarker() != null);
        // The latitude must match the fix to within 1e-6.
        assertEquals(-23.562, presenter.getDriverMarker().getMarker().getPosition().latitude, 1e-6);
    }

    @Test
    public void carsOfferedTheRideStopBlinkingOnceTheDriverIsShown() throws Exception {
        Backend.M ride = requested();
        // Beatriz's car, offered the ride (279), blinks on the map
        xmppPosition("[{\"lt\":\"-23.558\",\"lg\":\"-46.662\",\"cp\":\"9002\",\"cf\":\"133\",\"cs\":\"0\",\"fx\":1,\"tv\":1,\"st\":\"279\"}]");
        // settle, so the marker comes from the broadcast and not from the nearby-cars poll.
        settle("the car offered the ride", () -> !presenter.getArrayMarkers().isEmpty());
        // The only car on the map is the one just broadcast.
        CarMarkerModel car = presenter.getArrayMarkers().get(0);
        driver(ride, "aceita");
        Host.waitFor("the driver's marker", () -> passTime() && presenter.getDriverMarker() != null);
        // Showing the driver removes the markers of cars offered the ride.
        assertTrue(car.getMarker().isRemoved());
        // Visibility is read, then 300 ms pass; an unchanged value shows the blinking has stopped.
        boolean shown = car.getMarker().isVisible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(shown, car.getMarker().isVisible());
    }

    @Test
    public void categoriesRefusedByTheServiceHideTheSpinnerAndSaySo() throws Exception {
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);   // answers every request with 503
        down.createContext("/", ex -> {
            // A length of -1 sends the response with no body.
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        down.start();
        try {
            // Port 0 let the server pick a free port; the actual port is read back for the base
            // URL.
            RetrofitGenerator.INSTANCE.setBaseUrl("http://127.0.0.1:" + down.getAddress().getPort() + "/");
            main.findViewById(R.id.btnMainNext).performClick();
            // showedToast checks every toast shown, not only the latest one.
            Host.waitFor("the error", () -> ShadowToast.showedToast("Erro ao listar as categorias"));
            assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());
        } finally {
            // Stopped with no delay, even when the wait fails.
            down.stop(0);
        }
    }
}
