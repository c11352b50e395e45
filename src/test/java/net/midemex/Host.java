package net.midemex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import backend.Backend;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import net.midemex.network.RetrofitGenerator;
import net.midemex.service.ConfigService;
import net.midemex.service.ConnectXmpp;
import net.midemex.ui.creditCard.CreditCardActivity;
import net.midemex.ui.login.LoginActivity;
import net.midemex.ui.main.MainActivity;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the host around the app gives the tests: the backend stand-in, and time passing. */
public final class Host {
    private static Backend backend;
    private static Application started;

    private Host() {
    }

    /**
     * The host's start: the backend stand-in, started once on a free port (the app's setting points
     * at it), and the app's process, whose manifest content providers are created as a device
     * creates them when the process starts.
     */
    public static synchronized Backend backend() {
        if (backend == null) {
            backend = new Backend(0).start();
        }
        RetrofitGenerator.INSTANCE.setBaseUrl("http://127.0.0.1:" + backend.port() + "/");
        startProviders();
        return backend;
    }

    /** Each test is a new process: its providers (Firebase's, Picasso's, ...) by initOrder, highest first. */
    @SuppressWarnings("unchecked")
    private static void startProviders() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == started) return;
        started = app;
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        try {
            ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            Arrays.sort(providers, (a, b) -> Integer.compare(b.initOrder, a.initOrder));
            for (ProviderInfo info : providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main looper run (replies, posted work, timers) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Draws the activity's window into target/screens/NAME.png (needs native graphics). */
    public static void shot(Activity activity, String name) throws IOException {
        View v = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /** Opens the login screen, types the e-mail and password and taps "login". */
    public static LoginActivity logIn(String email, String password) {
        return logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), email, password);
    }

    /** On the open login screen, types the e-mail and password and taps "login". */
    public static LoginActivity logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.edtLoginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.edtLoginPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Starts the screen that FROM opened, after checking it is the EXPECTED one. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        Assert.assertNotNull(from.getClass().getSimpleName() + " opened nothing", next);
        Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The signed-in passenger's map screen, the device standing by the MASP (the map opens there). */
    public static MainActivity openMap(String email, String password) {
        LoginActivity login = logIn(email, password);
        waitFor("the login", login::isFinishing);
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-23.5615);
        here.setLongitude(-46.6558);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) login.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the pickup address", () -> text(main, R.id.txtAddressStreet).contains("Paulista"));
        return main;
    }

    /** Starts the chat service the screen asked for, as the device does; its account is the backend's to make. */
    public static void startChat(Activity screen) {
        Intent[] chat = new Intent[1];
        waitFor("the chat service", () -> (chat[0] = shadowOf(screen.getApplication()).getNextStartedService()) != null
                && chat[0].getComponent().getClassName().equals(ConnectXmpp.class.getName()));
        Robolectric.buildService(ConnectXmpp.class, chat[0]).create().startCommand(0, 1);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The screen `from` opened, started with its Intent (kept in req[0] for the result). */
    public static <T extends Activity> T opened(Activity from, Class<T> type, Intent[] req) {
        return started(from, type, req).get();
    }

    /** As opened, with the screen's controller, through which the device rotates it (recreate). */
    public static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type, Intent[] req) {
        waitFor(type.getSimpleName(), () -> (req[0] = shadowOf(from).getNextStartedActivity()) != null);
        Assert.assertEquals(type.getName(), req[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, req[0]).setup();
    }

    /**
     * The system ends the app's process while the screen is in the background, and the user comes
     * back to it: the screen is made again, with its Intent, from the state it saved.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> restored(T screen) {
        Bundle saved = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(screen, saved);
        return Robolectric.buildActivity((Class<T>) screen.getClass(), screen.getIntent()).setup(saved);
    }

    /** Once the child has finished, hands its result back to the caller that started it with req. */
    public static void handBack(Activity caller, Intent req, Activity child) {
        waitFor(child.getClass().getSimpleName() + " to finish", child::isFinishing);
        shadowOf(caller).receiveResult(req, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The first shown text view under v whose text contains the given text. */
    public static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the row showing this text (its nearest clickable parent). */
    public static boolean tap(View list, String text) {
        View v = find(list, text);
        while (v != null && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        return v != null && v.performClick();
    }

    /** The map screen's drawer menu. */
    public static android.view.Menu menu(MainActivity main) {
        return ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    /** Taps the map screen's drawer item, which must be shown; its action runs 200 ms later. */
    public static void drawer(MainActivity main, int id) {
        android.view.Menu menu = menu(main);
        Assert.assertTrue(menu.findItem(id).getTitle() + " hidden", menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
    }

    /** On the card screen: the card editor hands back a card, CPF and CEP are typed, "save" is tapped. */
    public static void saveCard(CreditCardActivity card) {
        card.findViewById(R.id.cardView).performClick();
        shadowOf(card).receiveResult(shadowOf(card).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("card_holder_name", "ANA PASSAGEIRA").putExtra("card_number", "4111 1111 1111 1111")
                .putExtra("card_expiry", "12/30").putExtra("card_cvv", "123"));
        ((EditText) card.findViewById(R.id.form_cpf)).setText("12345678909");
        ((EditText) card.findViewById(R.id.form_cep)).setText("01310100");
        card.findViewById(R.id.btnSaveCard).performClick();
    }

    /** A setting as this company would ship it in settings.properties (the app reads it into its ConfigService). */
    public static void setting(Activity any, String name, String value) throws ReflectiveOperationException {
        Field settings = ConfigService.class.getDeclaredField("settings");
        settings.setAccessible(true);
        ((Properties) settings.get(((MvpApp) any.getApplication()).getConfigService())).setProperty(name, value);
    }
}
