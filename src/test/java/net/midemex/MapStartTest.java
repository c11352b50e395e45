/*
 * Starts MainActivity, the map screen, in different signed-in states and checks what its start
 * does. It covers login from the drawer, choosing among a corporate passenger's authorizations,
 * applying a single authorization again on restart, sending the chat id and push token, logout,
 * and sending an outdated build to the update screen. Each test calls Host.backend() first.
 * Results are read through the DataManager held by MvpApp, which the activities share, so a second
 * MainActivity sees what the first one stored.
 */
package net.midemex;

import static net.midemex.Host.handBack;
import static net.midemex.Host.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import backend.Backend;
import java.util.ArrayList;
import java.util.List;
import net.midemex.model.LoginModel;
import net.midemex.ui.authorization.AuthorizationActivity;
import net.midemex.ui.login.LoginActivity;
import net.midemex.ui.main.MainActivity;
import net.midemex.ui.updateScreen.UpdateScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The map screen's start and its signed-in check: authorizations, push id, logout, update gate. */
@RunWith(RobolectricTestRunner.class)
public class MapStartTest {

    /**
     * The model is fetched again on every call, so a wait condition built on it sees values the
     * app writes later.
     */
    private static LoginModel stored(MainActivity main) {
        return ((MvpApp) main.getApplication()).getDataManager().getDataLoginModel();
    }

    @Test
    public void corporatePassengerWithTwoAuthorizationsChoosesOneAfterSigningIn() {
        Host.backend();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();   // nobody signed in
        Host.drawer(main, R.id.login);
        // Host.opened fills each one-slot array with the Intent the map started; handBack later
        // gets that Intent together with the finished screen.
        Intent[] toLogin = new Intent[1], toAuth = new Intent[1];
        LoginActivity login = opened(main, LoginActivity.class, toLogin);
        login = Host.logIn(login, "gestor@empresa.com.br", "123456");
        handBack(main, toLogin[0], login);
        AuthorizationActivity auth = opened(main, AuthorizationActivity.class, toAuth);
        // The tap sits inside the wait because tap returns false until the list has loaded the
        // named row; the wait ends on the first successful tap.
        Host.waitFor("the two authorizations", () -> Host.tap(auth.findViewById(R.id.list_recyclerview), "Outra Empresa S.A."));
        handBack(main, toAuth[0], auth);
        // Client 600 and authorized 801 are the values expected for the row tapped above, not for
        // the company the login started with.
        assertEquals("600", stored(main).getPessoaCliente());
        assertEquals("801", stored(main).getPessoaAutorizado());
        assertTrue(Host.menu(main).findItem(R.id.authorizations).isVisible());
    }

    @Test
    public void signedInPassengersChatIdReachesTheWebService() {
        Backend backend = Host.backend();
        MainActivity main = Host.openMap("passageiro@exemplo.com.br", "123456");
        String id = stored(main).getId();
        backend.users.get(id).remove("dsJabberID");   // another test's chat may have set it
        Host.startChat(main);   // no account made here: the backend made it at login
        // The expected id is "p" plus the user's id, then any host, then "/6.29"; a regex is used
        // because the part after "@" is not fixed here.
        Host.waitFor("the chat id", () -> backend.users.get(id).s("dsJabberID").matches("p" + id + "@.*/6\\.29"));
    }

    @Test
    public void singleAuthorizationIsAppliedAgainWhenTheMapStartsAgain() {
        Host.backend();
        MainActivity main = Host.openMap("passageiro@exemplo.com.br", "123456");
        // The first map must have applied the only authorization before a second MainActivity is
        // started on the same app.
        Host.waitFor("the authorization", () -> stored(main).getPessoaAutorizado().equals("702"));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start clears it, then applies it again beside the app token it fetches.
        Host.waitFor("the authorization and the app token", () -> stored(again).getPessoaAutorizado().equals("702")
                && !stored(again).getAppToken().isEmpty());
        assertEquals("500", stored(again).getPessoaCliente());
        assertNull(shadowOf(again).getNextStartedActivity());   // one authorization: nothing to choose
    }

    @Test
    public void signedInStartEndsThePushTokenCallInItsCallback() {
        // Collects exceptions thrown uncaught on any thread. The push token request fails under
        // Robolectric, and this list shows whether that failure escaped its callback.
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            Host.backend();
            Host.openMap("passageiro@exemplo.com.br", "123456");
            Host.waitFor("the push token's answer", () -> ShadowLog.getLogsForTag("TAG_FIREBASE_SERVICE").stream()
                    .anyMatch(l -> l.msg.contains("MISSING_INSTANCEID_SERVICE")));
        } finally {
            // Restored in finally so a failed wait does not leave later tests reporting into this
            // list.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list means the failure only reached the log, under TAG_FIREBASE_SERVICE, and
        // nothing was thrown.
        assertEquals(List.of(), uncaught);
    }

    @Test
    public void logoutFromTheDrawerRestartsTheMapSignedOut() {
        Host.backend();
        MainActivity main = Host.openMap("passageiro@exemplo.com.br", "123456");
        Host.drawer(main, R.id.logout);
        Host.waitFor("the map to finish", main::isFinishing);
        // The map restarts itself on logout; follow returns the MainActivity it started.
        MainActivity fresh = Host.follow(main, MainActivity.class);
        assertEquals(Boolean.FALSE, ((MvpApp) fresh.getApplication()).getDataManager().getLoggedInMode());
        // After logout the stored id is the empty string, not null.
        assertEquals("", stored(fresh).getId());
        assertTrue(Host.menu(fresh).findItem(R.id.login).isVisible());
    }

    @Test
    public void anAppOlderThanTheMinimumVersionOpensTheUpdateScreen() {
        Host.backend();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Robolectric's package manager lets the installed versionName be changed before
        // MainActivity reads it during setup.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.versionName = "6.28";   // the device holds an older build than the settings' minimum
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Instead of staying on the map, the start opens UpdateScreenActivity.
        UpdateScreenActivity update = Host.follow(main, UpdateScreenActivity.class);
        View button = update.findViewById(R.id.btnUpdate);
        assertNotNull(button);
        button.performClick();
        // Only the action of the intent the update button starts is checked, not its target.
        assertEquals(Intent.ACTION_VIEW, shadowOf(update).getNextStartedActivity().getAction());
    }
}
