package net.midemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import org.robolectric.RuntimeEnvironment;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The app's start in its host here (README: "Start"): launches the manifest's launcher activity,
 * lets its timers run, follows each activity it opens until one waits for the user, and saves a
 * screenshot of each screen under target/screens/. Not a test: surefire runs it only when asked.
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
            System.out.println("screen " + step + ": " + type.getSimpleName()
                    + (opened == null ? " (waits for the user)" : " -> " + opened.getComponent().getShortClassName()));
            next = opened;
        }
    }
}
