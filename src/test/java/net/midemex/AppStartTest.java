/*
 * Runs the first launch under Robolectric from the splash screen to the map. It idles the main
 * looper three seconds, grants fine location on the ask screen, and accepts the terms. Each next
 * screen is reached with Host.follow, and the test ends once the map has initialised and is shown.
 */
package net.midemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import net.midemex.ui.askLocation.AskLocation;
import net.midemex.ui.main.MainActivity;
import net.midemex.ui.splash.SplashScreenActivity;
import net.midemex.ui.termsOfUse.TermsOfUseActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The first start: Splash, the location gate, the terms, then the map screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartReachesTheMapAfterLocationAndTerms() {
        Host.backend();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Idling three seconds runs the splash's delayed work before the next screen is followed.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        AskLocation ask = Host.follow(splash, AskLocation.class);

        ask.findViewById(R.id.btnAskPermission).performClick();
        String[] asked = shadowOf(ask).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        shadowOf(ask.getApplication()).grantPermissions(asked);
        // Robolectric does not answer a permission request itself, so after the grant on the
        // shadow application the result is delivered by calling onRequestPermissionsResult
        // directly with request code 1115.
        ask.onRequestPermissionsResult(1115, asked, new int[] {PackageManager.PERMISSION_GRANTED});

        TermsOfUseActivity terms = Host.follow(ask, TermsOfUseActivity.class);
        terms.findViewById(R.id.btnAccept).performClick();

        MainActivity main = Host.follow(terms, MainActivity.class);
        Host.waitFor("the map", () -> main.mapHelper.isMapInitialized());
        assertTrue(main.findViewById(R.id.map).isShown());
    }
}
