/*
 * Runs the sign-in screen. E-mail and password, Google, Facebook and anonymous sign-in each show a
 * progress dialog and call the presenter. The presenter answers through the LoginMvpView methods,
 * which dismiss that dialog and then navigate or show a toast. Remote config values decide whether
 * the anonymous link, the social buttons and the register link stay visible. onActivityResult
 * routes the Google result and the register screen's result, then passes every result on to the
 * Facebook callback manager once one exists.
 */
package net.midemex.ui.login

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import kotlinx.android.synthetic.main.activity_login.*
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.model.GenericModel
import net.midemex.ui.confirmation.ConfirmationActivity
import net.midemex.ui.forgot.ForgotActivity
import net.midemex.ui.register.RegisterActivity
import net.midemex.util.Constants

class LoginActivity : AppCompatActivity(), LoginMvpView {

    /**
     * Attached in onCreate before any click can reach startLogin or sendAnonymousLogin.
     */
    private lateinit var mLoginPresenter: LoginPresenter<LoginMvpView>

    private lateinit var dialog: ProgressDialog

    /**
     * Not private, so code outside this class can assign it. In this file it is set only when the
     * Google button is clicked.
     */
    lateinit var callbackManager: CallbackManager

    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Request code for the Google sign-in intent, kept apart from the 2 used for the register
     * screen.
     */
    private val RC_SIGN_IN = 6

    /**
     * Last e-mail sent by requestLogin. openConfirmationActivity forwards it.
     */
    var usedEmail = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        mLoginPresenter =
            LoginPresenter((application as MvpApp).dataManager, (application as MvpApp).configService)
        mLoginPresenter.onAttach(this)
        dialog = ProgressDialog(this)
        // A missing extra counts as true. When false, the back arrow is removed and its click does
        // nothing.
        val canGoBack = intent.getBooleanExtra("canGoBack", true)
        if (!canGoBack) {
            toolbarLogin.navigationIcon = null
        }
        toolbarLogin.title = resources.getString(R.string.login)
        toolbarLogin.setNavigationOnClickListener {
            if (canGoBack) onBackPressed()
        }

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)

        googleSignInClient?.signOut()

        GoogleSignIn.getLastSignedInAccount(this)

        gmailButton.setOnClickListener {

            val signInIntent = googleSignInClient!!.signInIntent
            callbackManager = CallbackManager.Factory.create()
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }

        fbButton.setOnClickListener(FbButtonClickListener(this))

        btnLogin.setOnClickListener {
            verifyLogin()
        }

        txtLoginForgot.setOnClickListener {
            openForgotActivity()
        }

        txtLoginRegister.setOnClickListener {
            openRegisterActivity("", "", "","")
        }
        txtLoginAnonymous.setOnClickListener {
            loginAnonymous()
        }
        //region Layout Conditions
        val mostrarLogAnom =
            (application as MvpApp).configService.getConfigWithName("mostrar_login_anonimo")
        // A null value keeps the link visible. String.toBoolean is true only for "true" in any
        // letter case, so a value such as "1" or "yes" hides it.
        if (mostrarLogAnom != null && !mostrarLogAnom.toBoolean()) {
            txtLoginAnonymous.visibility = View.INVISIBLE
        }

        val mostrarRedes = (application as MvpApp).configService.getConfigWithName("mostrar_redes")
        if (mostrarRedes != null && !mostrarRedes.toBoolean()) {
            // Only INVISIBLE, not GONE, so the hidden views still take up their space in the
            // layout.
            FrameLayoutFacebook.visibility = View.INVISIBLE
            FrameLayoutGmail.visibility = View.INVISIBLE
            orText.visibility = View.INVISIBLE
        }

        val tipoCadastro = (application as MvpApp).configService.getConfigWithName("tipo_cadastro")
        if (tipoCadastro != null) {
            // Only the exact value "SEM" hides the register link. Any other value, or no value,
            // leaves it shown.
            if (tipoCadastro == "SEM") {
                txtLoginRegister.visibility = View.INVISIBLE
            }
        }
        //endregion
        edtLoginPassword.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                verifyLogin()
                // Only the key-up of Enter triggers a login, so one press logs in once. The
                // key-down falls through to false.
                return@OnKeyListener true //consume.
            }
            false
        })
    }

    override fun openRegisterActivity(name: String, email: String, origem:String, userId:String) {
        if (dialog.isShowing) dialog.dismiss()
        val intent = Intent(this, RegisterActivity::class.java)
        // Extras are added only when both name and e-mail are non-empty. The plain register link
        // passes empty strings, so it opens a blank form.
        if (name != "" && email != "") {
            intent.putExtra("name", name)
            intent.putExtra("email", email)
            intent.putExtra("origem", origem)
            intent.putExtra("userId", userId)
        }
        // Request code 2. If the register screen ends with RESULT_LOGIN_CODE and data,
        // onActivityResult closes this screen as well.
        startActivityForResult(intent, 2)
    }

    override fun openForgotActivity() {
        startActivity(Intent(this, ForgotActivity::class.java))
    }

    override fun openMainActivity(showAuthorizations: Boolean) {
        if (dialog.isShowing) dialog.dismiss()
        val intent = Intent().apply {
            putExtra("updateMenu", true)
            putExtra("showAuthorizations", showAuthorizations)
        }
        // Hands updateMenu and showAuthorizations back to the activity that started this one, then
        // finishes.
        setResult(Constants.RESULT_LOGIN_CODE, intent)
        finish()
    }

    override fun openConfirmationActivity() {
        if (dialog.isShowing) dialog.dismiss()
        val intent = Intent(this, ConfirmationActivity::class.java)
        intent.putExtra("email", usedEmail)
        startActivity(intent)
    }

    override fun errorResponse(msg: String) {
        if (dialog.isShowing) dialog.dismiss()
        val toast = Toast.makeText(this, msg, Toast.LENGTH_LONG)
        toast.show()
    }

    private fun verifyLogin() {
        // Whitespace counts as filled. Both fields are checked separately, so both can show the
        // required error at once.
        if (edtLoginEmail.text.toString().length > 0 && edtLoginPassword.text.toString().length > 0) {
            requestLogin(edtLoginEmail.text.toString(), edtLoginPassword.text.toString())
        } else {
            if (edtLoginEmail.text.toString().length == 0) edtLoginEmail.error = getString(R.string.field_required)
            if (edtLoginPassword.text.toString().length == 0) edtLoginPassword.error = getString(R.string.field_required)
        }
    }

    /**
     * Origin codes used here are "1" for the form (default), "2" for Facebook and "3" for Google.
     * Social logins send an empty password. The dialog shown here is dismissed by whichever view
     * callback the presenter calls next.
     */
    fun requestLogin(email: String, pass: String, origem: String = "1", name: String = "", userId: String = "") {
        dialog.setMessage(getString(R.string.loading))
        dialog.show()
        usedEmail = email
        val configService = (application as MvpApp).configService
        // Mutable map with values typed as Any, so callers can add entries before startLogin.
        val params = mutableMapOf<String, Any>(
            "cdTipoLoginOrigem" to origem,
            "dsLogin" to email,
            "dsNome" to name,
            "dsSenha" to pass,
            "cdFilial" to "133",
            "providerUserId" to userId,
            "cdApp" to configService.cdApp,
            "cdTipoOrigem" to "6",
            "uiAPP" to "YOUR_APP_ID"
        )
        mLoginPresenter.startLogin(params, this)
    }

    private fun loginAnonymous() {
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        dialog.setMessage(getString(R.string.loading))
        dialog.show()
        // Identifies the device by ANDROID_ID. cdTipoLoginOrigem is the Int 4 here, while
        // requestLogin sends its origin as a String.
        val params = mapOf(
            "cdTipoOrigem" to "6",
            "cdTipoLoginOrigem" to 4,
            "cdUI" to androidId,
            "dsEmail" to "",
            "nrTelefone" to "",
            "cdFilial" to "133",
            "cdApp" to "YOUR_APP_ID"
        )
        val envelope = GenericModel().loginAnonimo(params)
        mLoginPresenter.sendAnonymousLogin(this, envelope)
    }

    //region Google + Facebook Api
    private fun onLoggedIn(googleSignInAccount: GoogleSignInAccount) {
        val email = googleSignInAccount.email!!
        Log.e("account", email)
        val userName = googleSignInAccount.displayName!!
        Log.e("account", userName)
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult rethrows a failed or cancelled sign-in as ApiException. No dialog is
            // showing yet, so only logging is needed.
            val account = completedTask.getResult(ApiException::class.java)!!
            // If any of e-mail, name or id is null, the method returns silently with no message to
            // the user.
            if (account.email != null && account.displayName != null && account.id != null) {
                val email = account.email!!
                val userName = account.displayName!!
                val id = account.id!!
                requestLogin(email, "", "3", userName, id)
            }
        } catch (e: ApiException) {
            Log.e("TAG_GOOGLE Err", e.message.toString())
            Log.e("TAG_GOOGLE Err", e.statusCode.toString())
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // The Google request code is checked first, so its result never reaches the branch
            // below.
            requestCode == RC_SIGN_IN -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleSignInResult(task)
            }
            resultCode == Constants.RESULT_LOGIN_CODE && data != null -> {
                // Defaults to false when the returning screen did not set the extra.
                val showAuthorizations = data.getBooleanExtra("showAuthorizations", false)
                openMainActivity(showAuthorizations)
            }
        }
        // The check avoids UninitializedPropertyAccessException when no callback manager was ever
        // assigned.
        if (this::callbackManager.isInitialized)
            callbackManager.onActivityResult(requestCode, resultCode, data)
    }
    //endregion
}
