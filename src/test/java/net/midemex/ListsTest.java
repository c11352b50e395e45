package net.midemex;

import static net.midemex.Host.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import backend.Backend;
import br.com.juno.directcheckout.DirectCheckout;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kotlin.Unit;
import net.midemex.adapter.PaymentAdapter;
import net.midemex.adapter.PaymentChildViewHolder;
import net.midemex.adapter.PaymentParentViewHolder;
import net.midemex.adapter.RidesListAdapter;
import net.midemex.adapter.RidesType;
import net.midemex.adapter.SearchAuthorizedAdapter;
import net.midemex.model.GenericModel;
import net.midemex.model.PaymentMethod;
import net.midemex.model.PaymentModel;
import net.midemex.model.RidesModel;
import net.midemex.model.SearchAuthorizedModel;
import net.midemex.network.RetrofitGenerator;
import net.midemex.request.generic.RequestGenericEnvelope;
import net.midemex.response.generic.GenericResponseBody;
import net.midemex.ui.addFavoriteEdit.AddFavoriteActivity;
import net.midemex.ui.completed.CompletedActivity;
import net.midemex.ui.creditCard.CreditCardActivity;
import net.midemex.ui.favorites.FavoritesActivity;
import net.midemex.ui.iframeCard.IframeCard;
import net.midemex.ui.login.LoginActivity;
import net.midemex.ui.networkContact.NetworkContactActivity;
import net.midemex.ui.payment.PaymentActivity;
import net.midemex.ui.rideDetails.RideDetailsActivity;
import net.midemex.ui.scheduled.ScheduledActivity;
import net.midemex.ui.shareSchedule.ShareScheduleActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The passenger's lists: favourites, rides, messages, the taxi network, payment and the card. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private Backend backend;
    private MvpApp app;
    /**
     * The signed-in passenger's id; it goes into every ride created here and into every filter on
     * the backend's cards.
     */
    private String user;

    /** Signs in the seed passenger through the login screen. */
    @Before
    public void logIn() {
        // Host.backend also sets the app's base URL again on each call, which undoes the
        // unreachable port that favouritesThatCannotBeLoadedEndTheLoading sets.
        backend = Host.backend();
        LoginActivity login = Host.logIn("passageiro@exemplo.com.br", "123456");
        // The login screen finishes only once the sign-in has succeeded, so the login model read
        // below is filled by then.
        Host.waitFor("the login", login::isFinishing);
        app = (MvpApp) login.getApplication();
        user = app.getDataManager().getDataLoginModel().getId();
    }

    /**
     * setup runs create, start and resume, so the screen's first requests are already sent when it
     * returns; their replies still need Host.waitFor.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Unlike Host.find, matches the whole text exactly and ignores whether the view is shown; the
     * search is depth-first in child order, and it returns null when nothing matches.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Waits until the screen shows the text, then gives back the list row holding it. */
    private static View row(Activity a, String text) {
        // Rows appear only after the list's reply is handled on the main looper, so the text is
        // awaited first.
        Host.waitFor(text, () -> find(a.getWindow().getDecorView(), text) != null);
        // The search runs again because the condition cannot hand its view out. The loop then
        // climbs until the parent is the RecyclerView, so the result is the row's own item view,
        // whose click and child buttons the tests use.
        View v = find(a.getWindow().getDecorView(), text);
        while (v.getParent() instanceof View && !(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** A ride of the signed-in passenger, asked straight from the web service. */
    private String ride(String street, Object... more) throws Exception {
        // Copied into a HashMap because Map.of is immutable and the extra pairs must be put. Pairs
        // in more are key, value, key, value and override the defaults: "stAgendamento", "1" adds
        // scheduling to the request, and an odd count throws at more[i + 1].
        Map<String, Object> p = new HashMap<>(Map.of("cdPessoaUsuario", user, "cdTipoOrigem", "6", "dsLogradouroOrigem", street,
                "nrLatitudeOrigem", "-23.5614", "nrLongitudeOrigem", "-46.6559", "cdFormaPagamento", "1", "stVerificadoDuplicidade", "1"));
        for (int i = 0; i < more.length; i += 2) p.put((String) more[i], more[i + 1]);
        // Gives back the id the web service assigned to the new ride.
        return call(new GenericModel().registrarCorrida(p)).getRequestRideResponse().getRequestRideResult().getId();
    }

    /**
     * execute runs the request synchronously on the test thread, so the body is ready without
     * idling the looper.
     */
    private static GenericResponseBody call(RequestGenericEnvelope e) throws Exception {
        return RetrofitGenerator.INSTANCE.getBaseInterfaceApi().requestWS(e).execute().body().getBody();
    }

    /**
     * getNextStartedActivity takes the Intent off the shadow's queue, so each started screen can
     * be read only once.
     */
    private static Intent rideIntent(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(RideDetailsActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void favouriteIsAddedListedAndDeleted() {
        FavoritesActivity favorites = open(FavoritesActivity.class, new Intent());
        // The add screen's Intent is kept, because its result is handed back through it at the end
        // of the add.
        shadowOf(favorites).clickMenuItem(R.id.menu_add);
        Intent addIntent = shadowOf(favorites).getNextStartedActivity();
        AddFavoriteActivity add = open(AddFavoriteActivity.class, addIntent);
        add.findViewById(R.id.form_address).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        // Result code 5 with these extras is the address picker's reply. The test expects "Avenida
        // Paulista, 1578" to be split into the street, shown in form_address, and the number,
        // saved as dsNumeroOrigem "1578".
        shadowOf(add).receiveResult(pick, 5, new Intent().putExtra("completeAddress", "Avenida Paulista, 1578")
                .putExtra("latitude", -23.5614).putExtra("longitude", -46.6559));
        Host.waitFor("the picked address", () -> text(add, R.id.form_address).equals("Avenida Paulista"));
        ((EditText) add.findViewById(R.id.form_nickname)).setText("Academia");
        add.findViewById(R.id.btnDefineAddress).performClick();
        Host.waitFor("the save", add::isFinishing);
        assertTrue(backend.favorites.values().stream().anyMatch(f -> f.s("dsApelido").equals("Academia") && f.s("dsNumeroOrigem").equals("1578")));

        // Hands the add screen's result back to the favourites list as the device would, before
        // the new row is looked for.
        shadowOf(favorites).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // Removal asks for confirmation; the dialog's positive button confirms it, and the
        // deletion reaches the backend asynchronously, hence the wait.
        row(favorites, "Academia").findViewById(R.id.btnRemoveFav).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("the deletion", () -> backend.favorites.values().stream().noneMatch(f -> f.s("dsApelido").equals("Academia")));
    }

    @Test
    public void favouriteAddressWithoutASpaceAfterTheCommaIsSplit() {
        AddFavoriteActivity add = open(AddFavoriteActivity.class, new Intent().putExtra("type", "new"));
        add.findViewById(R.id.form_address).performClick();
        // With no space after the comma, "Rua Augusta,1500" must still split into the street "Rua
        // Augusta" and the number "1500".
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), 5, new Intent().putExtra("completeAddress", "Rua Augusta,1500")
                .putExtra("latitude", -23.5560).putExtra("longitude", -46.6580));
        Host.waitFor("the picked address", () -> text(add, R.id.form_address).equals("Rua Augusta"));
        assertEquals("1500", text(add, R.id.form_number));
    }

    @Test
    public void favouritesThatCannotBeLoadedEndTheLoading() {
        // Port 1 gets no answer, so the list request fails; the screen must then show its status
        // text and hide the progress bar.
        RetrofitGenerator.INSTANCE.setBaseUrl("http://127.0.0.1:1/");   // nothing listens there
        FavoritesActivity favorites = open(FavoritesActivity.class, new Intent());
        Host.waitFor("the empty state", () -> favorites.findViewById(R.id.textStatus).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, favorites.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void networkCompanySiteOpensAsAWebAddressNoSiteOpensNothingAndNoAppSaysSo() {
        // The company the backend returns for this cdPessoa has a site stored without a scheme.
        NetworkContactActivity campinas = open(NetworkContactActivity.class, new Intent().putExtra("cdPessoa", 303));
        Host.waitFor("the site", () -> text(campinas, R.id.textWeb).equals("www.taxicampinas.example"));
        campinas.findViewById(R.id.textWeb).performClick();
        assertEquals(Uri.parse("http://www.taxicampinas.example"), shadowOf(campinas).getNextStartedActivity().getData());
        // With checkActivities on, startActivity throws when no activity resolves the Intent, so
        // each of the next two taps must show the no-app toast; the first tap above showed none,
        // so the count is 2.
        shadowOf(campinas.getApplication()).checkActivities(true);   // a device with no app for web pages or e-mail
        campinas.findViewById(R.id.textWeb).performClick();
        campinas.findViewById(R.id.textEmail).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(campinas.getString(R.string.error_no_app), ShadowToast.getTextOfLatestToast());
        NetworkContactActivity sul = open(NetworkContactActivity.class, new Intent().putExtra("cdPessoa", 302));   // a company without a site
        Host.waitFor("the contact", () -> text(sul, R.id.textEmail).equals("sac@coopertaxisul.example"));
        sul.findViewById(R.id.textWeb).performClick();
        // A company with no site must start nothing when its empty site is tapped.
        assertNull(shadowOf(sul).getNextStartedActivity());
    }

    @Test
    public void scheduledRideIsListedAndOpensItsDetails() throws Exception {
        // Scheduled rides carry stAgendamento "1" with a date and time, which is what puts them on
        // the scheduled list.
        String id = ride("Rua Oscar Freire", "stAgendamento", "1", "dtAgenda", "24/12/2026", "hrAgenda", "10:00");
        ScheduledActivity scheduled = open(ScheduledActivity.class, new Intent());
        row(scheduled, "Rua Oscar Freire").performClick();
        Intent details = rideIntent(scheduled);
        // The default of true means a missing extra also fails the check: the screen must pass
        // false itself.
        assertFalse(details.getBooleanExtra("canRating", true));
        assertTrue(details.getStringExtra("ride").contains("\"cdCorrida\":" + id));
    }

    @Test
    public void rideDetailsShowTheRide() throws Exception {
        String id = ride("Alameda Santos");
        // The ride extra holds only cdCorrida, so street and passenger are fetched by the screen
        // itself, hence the wait.
        RideDetailsActivity details = open(RideDetailsActivity.class,
                new Intent().putExtra("ride", "{\"cdCorrida\":" + id + "}").putExtra("canRating", false));
        Host.waitFor("the details", () -> text(details, R.id.rideInit).equals("Alameda Santos"));
        assertEquals("Ana Passageira", text(details, R.id.passengerName));
    }

    @Test
    public void rideDetailsSurviveARestoreAndARotationAndTheirCancelEndsTheScreen() throws Exception {
        String id = ride("Alameda Lorena", "dsClassificador1", "Comercial");
        // restored saves the screen's state and builds a new one from its Intent and that Bundle;
        // recreate below then stands for a rotation.
        ActivityController<RideDetailsActivity> details = Host.restored(open(RideDetailsActivity.class,
                new Intent().putExtra("ride", "{\"cdCorrida\":" + id + "}").putExtra("canRating", false)));
        Host.waitFor("the details", () -> text(details.get(), R.id.rideInit).equals("Alameda Lorena"));
        RideDetailsActivity rotated = details.recreate().get();
        Host.waitFor("the details after the rotation", () -> text(rotated, R.id.rideInit).equals("Alameda Lorena")
                && text(rotated, R.id.classificador1Valor).equals("Comercial"));
        rotated.findViewById(R.id.btnCancelRide).performClick();
        // 35 is the code the started cancel screen hands back when the ride was cancelled there;
        // the details screen must then finish with code 15.
        shadowOf(rotated).receiveResult(shadowOf(rotated).getNextStartedActivity(), 35, new Intent());   // cancelled there
        assertTrue(rotated.isFinishing());
        assertEquals(15, shadowOf(rotated).getResultCode());
    }

    @Test
    public void sharedSchedulesSurviveARestoreAndARotation() throws Exception {
        ride("Rua Bela Cintra", "stAgendamento", "1", "dtAgenda", "24/12/2026", "hrAgenda", "11:00");
        // Scheduled rides appear in the shared schedules list too, and must still be there after
        // the restore and after the rotation.
        ActivityController<ShareScheduleActivity> shared = Host.restored(open(ShareScheduleActivity.class, new Intent()));
        row(shared.get(), "Rua Bela Cintra");
        ShareScheduleActivity rotated = shared.recreate().get();
        row(rotated, "Rua Bela Cintra").performClick();
        assertFalse(rideIntent(rotated).getBooleanExtra("canRating", true));
    }

    @Test
    public void cancelledRideIsListedAmongTheCompleted() throws Exception {
        String id = ride("Rua Haddock Lobo");
        // opt "cancela" cancels the ride; status "1" means the web service accepted the change.
        Map<String, Object> cancel = new HashMap<>(Map.of("cdPessoaUsuario", user, "cdCorrida", id, "opt", "cancela"));
        assertEquals("1", call(new GenericModel().corridaTrocaStatus(cancel)).getChangeStatusResponse().getChangeStatusResult().getStatus());
        CompletedActivity completed = open(CompletedActivity.class, new Intent());
        row(completed, "Rua Haddock Lobo").performClick();
        assertTrue(rideIntent(completed).getStringExtra("ride").contains("\"cdCorrida\":" + id));
    }

    @Test
    public void choosingAPaymentSetsItForTheRide() {
        PaymentActivity payment = open(PaymentActivity.class, new Intent());
        // Choosing a method finishes the screen with code 11 and stores the choice; "Dinheiro" is
        // the method with cdFormaPagamento 1, the same code ride sends by default.
        row(payment, "Dinheiro").performClick();
        assertTrue(payment.isFinishing());
        assertEquals(11, shadowOf(payment).getResultCode());
        assertEquals(1, app.getAttendanceService().getSelectedPayment().getCdFormaPagamento());
    }

    /** Binds the payment list's rows into H, one after another, until the row titled TITLE. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static TextView bind(RecyclerView.Adapter rows, RecyclerView.ViewHolder h, String title) {
        // Every position is bound into the same holder, so it ends up showing the matching row, as
        // it would after recycling; raw types let one holder serve any adapter. With no match it
        // fails the test.
        for (int i = 0; i < rows.getItemCount(); i++) {
            rows.bindViewHolder(h, i);
            if (((TextView) h.itemView.findViewById(R.id.textPaymentParent)).getText().toString().equals(title)) {
                return h.itemView.findViewById(R.id.textInfoPaymentParent);
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void paymentRowsRecycledShowAndDoOnlyTheirOwn() {
        // With no saved card, the in-app credit card row must ask the user to register one.
        backend.cards.values().removeIf(c -> c.s("cdPessoaUsuario").equals(user));
        PaymentActivity payment = open(PaymentActivity.class, new Intent());
        row(payment, "Dinheiro");
        RecyclerView list = payment.findViewById(R.id.list_recyclerview);
        // One holder, made with position 0's view type, is reused for every row that bind walks
        // through.
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        TextView info = bind(list.getAdapter(), h, "Cartão de crédito pelo aplicativo");
        assertEquals(payment.getString(R.string.register_a_card), info.getText().toString());   // no card saved yet
        assertEquals(View.VISIBLE, info.getVisibility());
        // Binding the cash row after the card row must hide the info text again.
        assertEquals(View.GONE, bind(list.getAdapter(), h, "Dinheiro").getVisibility());
        bind(list.getAdapter(), h, "Cartão no táxi");   // a group of two methods
        // A group of several methods must not choose a payment when tapped, so the screen stays
        // open.
        h.itemView.performClick();
        assertFalse(payment.isFinishing());
    }

    /**
     * A child row with an empty group title and no methods of its own, carrying only a name and a
     * note.
     */
    private static PaymentModel method(String name, String note) {
        PaymentModel item = new PaymentModel("", List.of());
        item.setMethod(new PaymentMethod());
        item.getMethod().setDsFormaPagamento(name);
        item.getMethod().setDsFormaPagamentoObs(note);
        item.getMethod().setChild(true);
        return item;
    }

    @Test
    public void paymentGroupsShowTheirOwnMethodsNotesAndMayBeEmpty() {
        PaymentActivity payment = open(PaymentActivity.class, new Intent());
        PaymentModel card = new PaymentModel("Cartão no táxi", List.of(method("Crédito", "Só Visa"), method("Débito", "")));
        PaymentModel none = new PaymentModel("Convênios", List.of());
        PaymentAdapter rows = new PaymentAdapter(payment, List.of(card, none), m -> Unit.INSTANCE);
        RecyclerView list = payment.findViewById(R.id.list_recyclerview);
        // The child with a note is bound first and the one with an empty note second, into the
        // same holder; the empty note must hide the info view.
        PaymentChildViewHolder child = rows.onCreateChildViewHolder(list, 1);
        rows.onBindChildViewHolder(child, 1, card, 0);
        rows.onBindChildViewHolder(child, 2, card, 1);
        assertEquals(View.GONE, child.getTextInfoPaymentChild().getVisibility());
        PaymentParentViewHolder group = rows.onCreateGroupViewHolder(list, 2);
        // A group with an empty list must still bind and show its title.
        rows.onBindGroupViewHolder(group, 1, none);
        assertEquals("Convênios", group.getTextPaymentParent().getText().toString());
    }

    @Test
    public void sharedRideRowRecycledWithoutSeatsOffersNoJoining() {
        ScheduledActivity scheduled = open(ScheduledActivity.class, new Intent());
        // The row with 3 seats is bound first, then the full row with 0; after that, tapping the
        // share status must not call the joining callback, the third one.
        RidesModel seats = new RidesModel(), full = new RidesModel();
        seats.setNrVaga(3);
        full.setNrVaga(0);
        List<RidesModel> joined = new ArrayList<>();
        RidesListAdapter rows = new RidesListAdapter(List.of(seats, full), scheduled, RidesType.SHARE, r -> Unit.INSTANCE, r -> Unit.INSTANCE,
                r -> { joined.add(r); return Unit.INSTANCE; });
        RidesListAdapter.ViewHolder h = rows.createViewHolder(new FrameLayout(scheduled), 0);
        rows.bindViewHolder(h, 0);
        rows.bindViewHolder(h, 1);
        h.getTextShareStatus().performClick();
        assertTrue(joined.isEmpty());
    }

    @Test
    public void authorizedPersonRowRecycledShowsItsValue() {
        ScheduledActivity any = open(ScheduledActivity.class, new Intent());
        // The empty row is bound first, then the filled one; the recycled holder must show the
        // filled row's value.
        SearchAuthorizedModel empty = new SearchAuthorizedModel(), filled = new SearchAuthorizedModel();
        filled.setDsValorCampoUnico("Matrícula 4411");
        SearchAuthorizedAdapter rows = new SearchAuthorizedAdapter(new ArrayList<>(List.of(empty, filled)), any, m -> Unit.INSTANCE);
        SearchAuthorizedAdapter.ViewHolder h = rows.createViewHolder(new FrameLayout(any), 0);
        rows.bindViewHolder(h, 0);
        rows.bindViewHolder(h, 1);
        assertEquals(View.VISIBLE, h.getTextCampoUnico().getVisibility());
    }

    /** Opens the card screen from the payment choice, hands back the card editor's card, types CPF and CEP, saves. */
    private CreditCardActivity saveCard() {
        // The passenger's old cards are removed so that only the card saved here can match the
        // checks.
        backend.cards.values().removeIf(c -> c.s("cdPessoaUsuario").equals(user));
        CreditCardActivity card = open(CreditCardActivity.class, new Intent().putExtra("type", "payment"));
        // The card flow is started only once the app token has been filled in; both null and empty
        // count as not yet.
        Host.waitFor("the app token", () -> {
            String token = app.getDataManager().getDataLoginModel().getAppToken();
            return token != null && !token.isEmpty();
        });
        Host.saveCard(card);
        return card;
    }

    @Test
    public void cardAcceptedByTheGatewayIsSavedForThePayment() {
        // The gateway stub is static, so it is reset in finally to keep the later tests from
        // seeing it; for the test card it returns "hash-4111 1111 1111 1111".
        DirectCheckout.gateway = c -> "hash-" + c.getCardNumber();
        try {
            CreditCardActivity card = saveCard();
            Host.waitFor("the save", card::isFinishing);
            // A saved card finishes the screen with code 11, the same code as a chosen payment,
            // and the backend keeps it with a truncated number ending in 1111.
            assertEquals(11, shadowOf(card).getResultCode());
            assertTrue(backend.cards.values().stream().anyMatch(c -> c.s("cdPessoaUsuario").equals(user) && c.s("nrCartaoTruncado").endsWith("1111")));
        } finally {
            DirectCheckout.gateway = null;
        }
    }

    @Test
    public void cardRefusedByTheGatewayIsNotSaved() {
        // With DirectCheckout.gateway left null here, the test expects the refusal toast, an open
        // screen and no card for this passenger.
        CreditCardActivity card = saveCard();
        Host.waitFor("the refusal", () -> "Cartão recusado pela operadora".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(card.isFinishing());
        assertTrue(backend.cards.values().stream().noneMatch(c -> c.s("cdPessoaUsuario").equals(user)));
    }

    @Test
    public void lastMonthFilterRunsFromTheFirstToTheLastDayOfThePreviousMonth() {
        CompletedActivity completed = open(CompletedActivity.class, new Intent());
        // The spinner is set only once the screen reports it is loaded; position 4 is the
        // last-month filter, as the test's name says.
        Host.waitFor("the spinners laid out", completed::getLoaded);
        ((Spinner) completed.findViewById(R.id.dateSpinner)).setSelection(4);
        Calendar last = Calendar.getInstance();
        last.set(Calendar.DAY_OF_MONTH, 1);
        last.add(Calendar.DAY_OF_MONTH, -1);
        // In SimpleDateFormat digits are literal text, so "01/MM/yyyy" always prints day 01. On
        // any day of a March in a non-leap year, last is the 28th of February, so the range reads
        // "01/02/yyyy até 28/02/yyyy".
        String range = new SimpleDateFormat("01/MM/yyyy").format(last.getTime()) + " até " + new SimpleDateFormat("dd/MM/yyyy").format(last.getTime());
        Host.waitFor("the range", () -> text(completed, R.id.btnFilters).equals(range));
    }

    /** The card registration page, the pages it goes to loaded as the WebView loads them; the result it hands back. */
    private static int cardPage(String... urls) {
        // Each address goes through the page's WebViewClient as a loading WebView would send it:
        // first shouldOverrideUrlLoading, then onPageFinished. The page must have finished after
        // the last one.
        IframeCard page = open(IframeCard.class, new Intent());
        WebView web = page.findViewById(R.id.webview);
        for (String url : urls) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
        }
        assertTrue(page.isFinishing());
        return shadowOf(page).getResultCode();
    }

    @Test
    public void cardPageHandsBackACardOnlyWhenNotCancelled() {
        // The cancel page alone ends with RESULT_CANCELED; the success page followed by the
        // confirmation page ends with code 33.
        assertEquals(Activity.RESULT_CANCELED, cardPage("https://mypos.eu/vmp/checkout/userCancel"));
        assertEquals(33, cardPage("https://mypos.eu/vmp/checkout/pmnt/paymentSuccess", "https://mypos.eu/vmp/checkout/userOk"));
    }
}
