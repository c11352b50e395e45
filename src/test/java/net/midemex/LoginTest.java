/*
 * Drives the login screen under Robolectric and then checks what the app's DataManager holds. Each
 * test first calls Host.backend(). Two tests type credentials through Host.logIn, then wait for
 * the activity to finish or for a toast to appear. The third calls UserService.setLoginData
 * directly while Retrofit points at a closed port, so its callback must report a failed answer
 * instead of never arriving.
 */
package net.midemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import kotlin.Unit;
import net.midemex.model.ReturnModel;
import net.midemex.network.RetrofitGenerator;
import net.midemex.service.UserService;
import net.midemex.ui.login.LoginActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Signing in with e-mail and password (the drawer's "login" opens this screen for a result). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void rightPasswordSignsInAndReturnsToTheMap() {
        Host.backend();
        LoginActivity login = Host.logIn("passageiro@exemplo.com.br", "123456");
        Host.waitFor("the login to finish", login::isFinishing);
        // Read only after the screen is finishing, so this is the code set with setResult that the
        // caller will receive.
        assertEquals(3, shadowOf(login).getResultCode());
        MvpApp app = (MvpApp) login.getApplication();
        assertEquals(Boolean.TRUE, app.getDataManager().getLoggedInMode());
        assertEquals("passageiro@exemplo.com.br", app.getDataManager().getDataLoginModel().getEmail());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() {
        Host.backend();
        LoginActivity login = Host.logIn("passageiro@exemplo.com.br", "errada");
        Host.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Senha incorreta.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // Compared with != TRUE, not assertFalse, so the check also passes when the mode was never
        // set and reads null.
        assertTrue(((MvpApp) login.getApplication()).getDataManager().getLoggedInMode() != Boolean.TRUE);
    }

    @Test
    public void loginDataLostOnTheNetworkEndsTheLoginAsFailed() {
        Host.backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MvpApp app = (MvpApp) login.getApplication();
        RetrofitGenerator.INSTANCE.setBaseUrl("http://127.0.0.1:1/");   // the login data's request finds no service
        // A one-slot array lets the lambda store the answer; the wait below polls the slot until
        // the callback has run.
        ReturnModel[] got = new ReturnModel[1];
        new UserService(app.getDataManager(), app.getConfigService()).setLoginData(login, "1", "comum", r -> {
            got[0] = r;
            return Unit.INSTANCE;
        });
        Host.waitFor("the login's answer", () -> got[0] != null);
        assertFalse(got[0].getSuccess());
    }
}
