package net.midemex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import backend.Backend;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import net.midemex.network.RetrofitGenerator;
import net.midemex.ui.login.LoginActivity;
import org.junit.Assert;
import org.robolectric.Robolectric;

/** What the host around the app gives the tests: the backend stand-in, and time passing. */
public final class Host {
    private static Backend backend;

    private Host() {
    }

    /** The backend stand-in, started once on a free port; the app's setting points at it. */
    public static synchronized Backend backend() {
        if (backend == null) {
            backend = new Backend(0).start();
        }
        RetrofitGenerator.INSTANCE.setBaseUrl("http://127.0.0.1:" + backend.port() + "/");
        return backend;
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
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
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
}
