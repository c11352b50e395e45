/*
 * Robolectric tests that drive the account screens (login, register, forgotten password,
 * confirmation, profile and document photo) against the backend that Host.backend() sets up, which
 * each test calls first. Screens are started directly or followed from the screen that opened
 * them, fields are filled with type, and buttons are clicked. Each outcome is checked through a
 * toast, the screen finishing, its result code or intent, or the record that Backend keeps in its
 * users map. The two failure tests point RetrofitGenerator at an address that refuses connections
 * or answers only 404, then run the same walk through every account request with failuresAreShown.
 */
package net.midemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;
import backend.Backend;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import net.midemex.model.GenericModel;
import net.midemex.network.RetrofitGenerator;
import net.midemex.ui.confirmation.ConfirmationActivity;
import net.midemex.ui.document.DocumentActivity;
import net.midemex.ui.forgot.ForgotActivity;
import net.midemex.ui.login.LoginActivity;
import net.midemex.ui.perfil.PerfilActivity;
import net.midemex.ui.register.RegisterActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The account around the login: register (with the document photo), forgotten password, confirmation e-mail, profile, guest, Google and Facebook login. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Replaces the whole text of the field, so a mask or watcher on it sees a fresh input each
     * time. The cast fails if that id on the screen is not an EditText.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Backend.M user(Backend b, String login) {
        // Returns the first value of b.users whose s("dsLogin") equals the login, or null. Callers
        // call s on the result directly, so a login the backend never stored ends the test with a
        // NullPointerException rather than an assertion message.
        return b.users.values().stream().filter(u -> u.s("dsLogin").equals(login)).findFirst().orElse(null);
    }

    private static LoginActivity login() {
        // setup() takes the login screen through create, start and resume, so its views exist when
        // the caller types or clicks.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A device always has an id; Robolectric's has none until one is set.
        Settings.Secure.putString(login.getContentResolver(), Settings.Secure.ANDROID_ID, "dev" + System.nanoTime());
        // The nanoTime suffix gives each call its own device id. The guest test later reads the id
        // back to find it in the backend record.
        return login;
    }

    /** Taps the button, then waits for the toast it should bring. */
    private static void tapAndSee(Activity a, int button, String toast) {
        // Without this reset, a toast left by an earlier step would end the wait at once and the
        // assertion would compare the wrong text.
        ShadowToast.reset();
        a.findViewById(button).performClick();
        // Any toast ends the wait. The next line then checks the exact text, so a different
        // message fails with both texts shown.
        Host.waitFor(toast, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerRefusesAKnownEmailThenCreatesTheUser() {
        Backend b = Host.backend();
        LoginActivity login = login();
        login.findViewById(R.id.txtLoginRegister).performClick();
        RegisterActivity reg = Host.follow(login, RegisterActivity.class);
        type(reg, R.id.edtRegisterName, "Rui Novo");
        type(reg, R.id.edtRegisterEmail, "passageiro@exemplo.com.br");
        type(reg, R.id.edtRegisterPassword, "segredo1");
        type(reg, R.id.edtRegisterMobilePhone, "11987654321");
        // This address is one the backend already knows, so the register must be refused and the
        // screen must stay open for a second try.
        tapAndSee(reg, R.id.btnRegister, "Este e-mail já está cadastrado.");
        assertFalse(reg.isFinishing());

        // The time suffix makes the address new on every run, even against a backend that kept
        // earlier users.
        String email = "novo" + System.nanoTime() + "@exemplo.com.br";
        type(reg, R.id.edtRegisterEmail, email);
        reg.findViewById(R.id.btnRegister).performClick();
        Host.waitFor("the register to finish", reg::isFinishing);
        assertEquals("Rui Novo", user(b, email).s("dsNome"));
        // Only the digits of the stored phone are compared, so punctuation the register field or
        // the service may add does not matter.
        assertEquals("11987654321", user(b, email).s("nrTelefone").replaceAll("\\D", ""));
        // The confirmation screen that follows the register must receive the new address as its
        // "email" extra.
        assertEquals(email, Host.follow(reg, ConfirmationActivity.class).getIntent().getStringExtra("email"));
    }

    @Test
    public void forgotPasswordRefusesAnUnknownEmailThenSendsAndReturnsToLogin() {
        Host.backend();
        LoginActivity login = login();
        login.findViewById(R.id.txtLoginForgot).performClick();
        ForgotActivity forgot = Host.follow(login, ForgotActivity.class);
        type(forgot, R.id.edtRescueEmail, "ninguem@exemplo.com.br");
        // An address the backend does not have must be refused without closing the screen.
        tapAndSee(forgot, R.id.btnRescue, "E-mail não cadastrado.");
        assertFalse(forgot.isFinishing());

        type(forgot, R.id.edtRescueEmail, "passageiro@exemplo.com.br");
        tapAndSee(forgot, R.id.btnRescue, "Enviamos as instruções para trocar a senha para passageiro@exemplo.com.br.");
        // After the success toast the screen finishes on its own, and the login screen is expected
        // as the next one started.
        Host.waitFor("the way back to login", forgot::isFinishing);
        Host.follow(forgot, LoginActivity.class);
    }

    @Test
    public void confirmationEmailIsResentAndReturnsToLogin() {
        Host.backend();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ConfirmationActivity.class)
                .putExtra("email", "passageiro@exemplo.com.br");
        // The confirmation screen is started directly here, with the address the resend toast
        // repeats.
        ConfirmationActivity conf = Robolectric.buildActivity(ConfirmationActivity.class, start).setup().get();
        tapAndSee(conf, R.id.btnResend, "Enviamos um novo e-mail de confirmação para passageiro@exemplo.com.br.");
        Host.waitFor("the way back to login", conf::isFinishing);
        Host.follow(conf, LoginActivity.class);
    }

    /** Each account screen's request fails: the screen shows the message and drops its progress dialog. */
    private static void failuresAreShown(String message) {
        LoginActivity login = login();
        type(login, R.id.edtLoginEmail, "passageiro@exemplo.com.br");
        type(login, R.id.edtLoginPassword, "123456");
        // Both the password login and the guest login run against the same failing service, and
        // each must show the same message.
        for (int button : new int[]{R.id.btnLogin, R.id.txtLoginAnonymous}) {
            tapAndSee(login, button, message);
            // The latest dialog is the progress dialog the screen opened for its request. It must
            // be gone once the failure toast appears.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // The login screen is still open here because both failed logins left it unfinished, so it
        // can open the register screen.
        login.findViewById(R.id.txtLoginRegister).performClick();
        RegisterActivity reg = Host.follow(login, RegisterActivity.class);
        type(reg, R.id.edtRegisterName, "Rui Novo");
        // A fresh address ensures a refusal for a known e-mail cannot stand in for the failure
        // message.
        type(reg, R.id.edtRegisterEmail, "novo" + System.nanoTime() + "@exemplo.com.br");
        type(reg, R.id.edtRegisterPassword, "segredo1");
        type(reg, R.id.edtRegisterMobilePhone, "11987654321");
        tapAndSee(reg, R.id.btnRegister, message);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The forgotten-password screen is opened from the same login screen after the register
        // attempt.
        login.findViewById(R.id.txtLoginForgot).performClick();
        ForgotActivity forgot = Host.follow(login, ForgotActivity.class);
        type(forgot, R.id.edtRescueEmail, "passageiro@exemplo.com.br");
        tapAndSee(forgot, R.id.btnRescue, message);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ConfirmationActivity.class).putExtra("email", "passageiro@exemplo.com.br");
        ConfirmationActivity conf = Robolectric.buildActivity(ConfirmationActivity.class, start).setup().get();
        tapAndSee(conf, R.id.btnResend, message);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void accountRequestsThatCannotReachTheServiceShowTheFailure() {
        Host.backend();
        // Every request fails before any HTTP answer arrives, which is the case the connection
        // message covers.
        RetrofitGenerator.INSTANCE.setBaseUrl("http://127.0.0.1:1/");   // nothing listens there
        failuresAreShown("Falha de conexão. Tente novamente.");
    }

    @Test
    public void accountRequestsAnsweredWithAnHttpErrorShowTheError() throws Exception {
        Host.backend();
        // Port 0 lets the system choose a free port, and the chosen port is read back for the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);   // serves no path: 404 to each request
        server.start();
        try {
            RetrofitGenerator.INSTANCE.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            failuresAreShown("Erro no servidor. Tente novamente.");
        } finally {
            // Stopping in finally frees the port even when an assertion in the walk fails.
            server.stop(0);
        }
    }

    @Test
    public void registerAdviceShowsAndOpensTheConfiguredTermsOfUse() throws Exception {
        Host.backend();
        LoginActivity login = login();
        // The link is stored before the register screen opens, because the advice text is checked
        // as soon as that screen is built.
        Host.setting(login, "link_termos_de_uso", "https://termos.example/uso");
        login.findViewById(R.id.txtLoginRegister).performClick();
        RegisterActivity reg = Host.follow(login, RegisterActivity.class);
        assertTrue(Host.text(reg, R.id.txtRegisterAdvise).contains("https://termos.example/uso"));
        reg.findViewById(R.id.txtRegisterAdvise).performClick();
        // Clicking the advice must start a view intent whose data is the configured link.
        assertEquals(Uri.parse("https://termos.example/uso"), shadowOf(reg).getNextStartedActivity().getData());
    }

    @Test
    public void guestLoginSignsInAnonymously() {
        Backend b = Host.backend();
        LoginActivity login = login();
        login.findViewById(R.id.txtLoginAnonymous).performClick();
        Host.waitFor("the guest login to finish", login::isFinishing);
        // 3 is the result code the login screen finishes with after a sign-in; the Google test
        // expects the same code.
        assertEquals(3, shadowOf(login).getResultCode());
        MvpApp app = (MvpApp) login.getApplication();
        assertEquals(Boolean.TRUE, app.getDataManager().getLoggedInMode());
        assertEquals("anonimo", app.getDataManager().getDataLoginModel().getTipoLogin());
        String device = Settings.Secure.getString(login.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The backend record under the signed-in user's id must hold, in cdUI, the device id that
        // login() set.
        assertEquals(device, b.users.get(app.getDataManager().getDataLoginModel().getId()).s("cdUI"));
    }

    /** A new passenger, signed in through the login screen, with the profile screen open. */
    private static PerfilActivity openProfile(String email) throws Exception {
        // The passenger is created straight through the service API. execute() runs synchronously,
        // so the account exists before the login screen asks for it. cdTipoLoginOrigem is 1 here,
        // where the Facebook register stores "2".
        RetrofitGenerator.INSTANCE.getBaseInterfaceApi().requestWS(new GenericModel().criaUsuario(Map.of("dsLogin", email,
                "dsSenha", "segredo1", "dsNome", "Bia Perfil", "nrTelefone", "11955554444", "cdTipoLoginOrigem", 1))).execute();
        LoginActivity login = login();
        type(login, R.id.edtLoginEmail, email);
        type(login, R.id.edtLoginPassword, "segredo1");
        login.findViewById(R.id.btnLogin).performClick();
        Host.waitFor("the login", login::isFinishing);
        // The profile screen is built only after the login has finished. The wait then holds until
        // edtName can be found, because the test reads that field next.
        PerfilActivity perfil = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        Host.waitFor("the personal data", () -> perfil.findViewById(R.id.edtName) != null);
        return perfil;
    }

    @Test
    public void profileShowsAndSavesThePersonalData() throws Exception {
        Backend b = Host.backend();
        String email = "perfil" + System.nanoTime() + "@exemplo.com.br";
        PerfilActivity perfil = openProfile(email);
        assertEquals("Bia Perfil", ((EditText) perfil.findViewById(R.id.edtName)).getText().toString());
        assertEquals("11955554444", ((EditText) perfil.findViewById(R.id.edtPhone)).getText().toString());
        type(perfil, R.id.edtName, "Bia Nova");
        type(perfil, R.id.edtPhone, "11900001111");
        perfil.findViewById(R.id.btnSavePersonal).performClick();
        // Result code 25 is set by the profile screen once saving has been answered. Waiting for
        // it comes before the backend is read, so the read does not race the request.
        Host.waitFor("the saved data", () -> shadowOf(perfil).getResultCode() == 25);
        assertEquals("Bia Nova", user(b, email).s("dsNome"));
        assertEquals("11900001111", user(b, email).s("nrTelefone"));
    }

    @Test
    public void profileChangesThePassword() throws Exception {
        Backend b = Host.backend();
        String email = "senha" + System.nanoTime() + "@exemplo.com.br";
        PerfilActivity perfil = openProfile(email);
        type(perfil, R.id.edtPassword, "segredo1");
        type(perfil, R.id.edtNewPassword, "segredo2");
        type(perfil, R.id.edtRepeatPassword, "segredo2");
        perfil.findViewById(R.id.btnChangePassword).performClick();
        // The change is checked only in the backend. The wait ends when the stored password
        // becomes the new one.
        Host.waitFor("the new password", () -> user(b, email).s("dsSenha").equals("segredo2"));
    }

    /** A small picture as a camera or gallery app writes it. */
    private static void picture(java.io.OutputStream out) throws java.io.IOException {
        // try (out) closes the stream, so the JPEG is complete before any screen reads it. A 40 by
        // 30 blank bitmap is enough for the screens to handle as a photo.
        try (out) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void profilePhotoPickedFromTheDeviceReachesTheService() throws Exception {
        Backend b = Host.backend();
        String email = "foto" + System.nanoTime() + "@exemplo.com.br";
        PerfilActivity perfil = openProfile(email);
        perfil.findViewById(R.id.btnChangePhoto).performClick();
        Intent pick = shadowOf(perfil).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File image = File.createTempFile("galeria", ".jpg");
        picture(new FileOutputStream(image));
        ShadowToast.reset();
        // The picker's answer is the intent that started the picker, RESULT_OK and a file Uri, as
        // a gallery app would return.
        shadowOf(perfil).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Host.waitFor("the reply", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Foto alterada com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(user(b, email).s("imData").startsWith("/9j/"));   // a JPEG, Base64
        assertNotNull(((ImageView) perfil.findViewById(R.id.imgProfilePhoto)).getDrawable());
    }

    /** On the document screen: the number typed, camera and storage allowed, "take picture" tapped; the camera's Intent. */
    private static Intent takePicture(DocumentActivity doc) {
        // Eleven digits are typed into the number field. In the register test they come back from
        // the backend as 123.456.789-01.
        type(doc, R.id.edtCpf, "12345678901");
        // With both permissions already granted, the click goes straight to the camera and no
        // permission request is raised.
        shadowOf(doc.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        doc.findViewById(R.id.btnTakePicture).performClick();
        // This is null when the click started no activity; the storage test relies on that.
        return shadowOf(doc).getNextStartedActivity();
    }

    @Test
    public void documentPhotoTakenWhileTheScreenWasRecreatedIsKept() throws Exception {
        Host.backend();
        ActivityController<DocumentActivity> screen = Robolectric.buildActivity(DocumentActivity.class).setup();
        Intent camera = takePicture(screen.get());
        // The photo is written to the Uri the screen handed to the camera, before the screen is
        // recreated.
        picture(screen.get().getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        DocumentActivity doc = screen.recreate().get();   // the system took the memory while the camera ran
        // The result reaches the new instance, which must still know where the photo file is.
        // Otherwise the path returned under pathImgDocument would point at an empty or missing
        // file.
        shadowOf(doc).receiveResult(camera, Activity.RESULT_OK, null);
        doc.findViewById(R.id.btnFinish).performClick();
        assertTrue(new File(shadowOf(doc).getResultIntent().getStringExtra("pathImgDocument")).length() > 0);
    }

    @Test
    public void documentPhotoWithoutStorageIsRefusedWithAMessage() {
        Host.backend();
        // With external storage in an unknown state, the screen cannot create a photo file, so no
        // camera is started and the toast below is expected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        DocumentActivity doc = Robolectric.buildActivity(DocumentActivity.class).setup().get();
        ShadowToast.reset();
        assertEquals(null, takePicture(doc));
        assertEquals("Não foi possível criar o arquivo da foto.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void documentPhotoStepHandsThePhotoAndNumberToTheRegister() throws Exception {
        Backend b = Host.backend();
        LoginActivity login = login();
        // This company asks for the document photo at registration.
        Host.setting(login, "registrar_foto_documento", "1");
        login.findViewById(R.id.txtLoginRegister).performClick();
        RegisterActivity reg = Host.follow(login, RegisterActivity.class);
        String email = "doc" + System.nanoTime() + "@exemplo.com.br";
        type(reg, R.id.edtRegisterName, "Davi Documento");
        type(reg, R.id.edtRegisterEmail, email);
        type(reg, R.id.edtRegisterPassword, "segredo1");
        type(reg, R.id.edtRegisterMobilePhone, "11987650000");
        reg.findViewById(R.id.btnRegister).performClick();
        // A one-element holder that Host.opened fills, and that is passed on to Host.handBack
        // together with the finished document screen.
        Intent[] toDoc = new Intent[1];
        DocumentActivity doc = Host.opened(reg, DocumentActivity.class, toDoc);
        Intent camera = takePicture(doc);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app's own file provider, declared under its package name, hands the file to the camera
        assertEquals(doc.getPackageName() + ".provider", camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getAuthority());
        picture(doc.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        shadowOf(doc).receiveResult(camera, Activity.RESULT_OK, null);
        // The finish button must be visible once the camera result has arrived.
        assertTrue(doc.findViewById(R.id.btnFinish).isShown());
        doc.findViewById(R.id.btnFinish).performClick();
        Host.handBack(reg, toDoc[0], doc);
        Host.waitFor("the register to finish", reg::isFinishing);
        // The backend stores the number in its punctuated form, three digits, dot, three, dot,
        // three, dash, two.
        assertEquals("123.456.789-01", user(b, email).s("nrCPF"));
        assertTrue(user(b, email).s("imDocumento").startsWith("/9j/"));
    }

    @Test
    public void googleSignInOfAKnownAccountSignsIn() {
        Host.backend();
        LoginActivity login = login();
        login.findViewById(R.id.gmailButton).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivity();
        // The sign-in result is simulated with the extras google_id, google_name and google_email.
        // Because the address is already known, the login ends directly instead of opening the
        // register.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("google_id", "g-ana")
                .putExtra("google_name", "Ana Passageira").putExtra("google_email", "passageiro@exemplo.com.br"));
        Host.waitFor("the login to finish", login::isFinishing);
        assertEquals(3, shadowOf(login).getResultCode());
        assertEquals("passageiro@exemplo.com.br", ((MvpApp) login.getApplication()).getDataManager().getDataLoginModel().getEmail());
    }

    @Test
    public void facebookLoginOfANewAccountRegistersItWithTheProvidersData() {
        Backend b = Host.backend();
        LoginActivity login = login();
        login.findViewById(R.id.fbButton).performClick();
        Intent facebook = shadowOf(login).getNextStartedActivity();
        String email = "face" + System.nanoTime() + "@exemplo.com.br";
        // An unknown Facebook address must lead to the register screen, filled with the name and
        // e-mail from the extras.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, new Intent().putExtra("facebook_id", "fb-" + email)
                .putExtra("facebook_name", "Caio Face").putExtra("facebook_email", email));
        RegisterActivity reg = Host.opened(login, RegisterActivity.class, new Intent[1]);
        assertEquals("Caio Face", Host.text(reg, R.id.edtRegisterName));
        assertEquals(email, Host.text(reg, R.id.edtRegisterEmail));
        // Only the phone is typed; the name and e-mail come from Facebook, and the register must
        // succeed without a password being typed.
        type(reg, R.id.edtRegisterMobilePhone, "11987651111");
        reg.findViewById(R.id.btnRegister).performClick();
        Host.waitFor("the register to finish", reg::isFinishing);
        // The origin is stored as the text "2", and providerUserId keeps the Facebook id from the
        // extras.
        assertEquals("2", user(b, email).s("cdTipoLoginOrigem"));
        assertEquals("fb-" + email, user(b, email).s("providerUserId"));
    }

    @Test
    public void facebookAccountWithoutEmailIsRefusedWithAMessage() {
        Host.backend();
        LoginActivity login = login();
        login.findViewById(R.id.txtLoginRegister).performClick();
        RegisterActivity reg = Host.follow(login, RegisterActivity.class);
        // The login and register screens must both turn away a Facebook result without an e-mail
        // in the same way.
        for (Activity screen : new Activity[]{login, reg}) {
            screen.findViewById(R.id.fbButton).performClick();
            // The reset comes after the click and before the result, so the toast checked below
            // can only come from handling the result.
            ShadowToast.reset();
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("facebook_id", "fb-sem-email").putExtra("facebook_name", "Caio Face"));
            Host.waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Não foi possível entrar com o Facebook.", ShadowToast.getTextOfLatestToast());
            // Neither screen may finish after the refusal.
            assertFalse(screen.isFinishing());
        }
    }
}
