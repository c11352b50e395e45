package net.midemex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import org.robolectric.RuntimeEnvironment;
import java.time.Duration;
import net.midemex.ui.askLocation.AskLocation;
import net.midemex.ui.termsOfUse.TermsOfUseActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The app's start in its host here (README: "Start"): launches the manifest's launcher activity,
 * lets its timers run, follows each activity it opens until one waits for the user, and saves a
 * screenshot of each screen under target/screens/. At the two gates of a first start it answers as
 * the user would: it grants location and accepts the terms of use. Not a test: surefire runs it
 * only when asked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.backend();
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(next, PackageManager.MATCH_ALL).get(0);
        next.setClassName(app, launcher.activityInfo.name);
        for (int step = 1; next != null && step <= 10; step++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(type, next).setup().get();
            Intent opened = null;
            // Ten seconds of the screen's time, or until it opens another screen.
            for (int tick = 0; tick < 100 && opened == null; tick++) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
                opened = shadowOf(screen).getNextStartedActivity();
            }
            Host.shot(screen, step + "-" + type.getSimpleName());
            if (opened == null && answerGate(screen)) {
                for (int tick = 0; tick < 50 && opened == null; tick++) {
                    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    opened = shadowOf(screen).getNextStartedActivity();
                }
            }
            System.out.println("screen " + step + ": " + type.getSimpleName()
                    + (opened == null ? " (waits for the user)" : " -> " + opened.getComponent().getShortClassName()));
            next = opened;
        }
    }

    private static boolean answerGate(Activity screen) {
        if (screen instanceof AskLocation) {
            shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            screen.findViewById(R.id.btnAskPermission).performClick();
            System.out.println("  location granted");
            return true;
        }
        if (screen instanceof TermsOfUseActivity) {
            screen.findViewById(R.id.btnAccept).performClick();
            System.out.println("  terms accepted");
            return true;
        }
        return false;
    }
}
