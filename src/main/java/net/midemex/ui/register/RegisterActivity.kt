/*
 * Registers a user from a sign-up form, or from a Google or Facebook sign-in, and sends the data
 * through RegisterPresenter. onCreate reads config values that set the button label, whether the
 * social buttons show, the default country and the terms link. It also starts a background
 * country-list fetch whose callback drives errorPhone. A form submit goes through verifyFields and
 * isValidForm, then either calls sendRegister directly or goes through DocumentActivity first,
 * which returns through onActivityResult. sendRegister shows a progress dialog, and the
 * presenter's callbacks openConfirmActivity, openMainActivity and errorRegister each dismiss it.
 */
package net.midemex.ui.register

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

import java.util.Arrays

import kotlinx.android.synthetic.main.activity_register.*

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.DocumentModel
import net.midemex.model.GenericModel
import net.midemex.service.ConfigService
import net.midemex.service.UserService
import net.midemex.ui.confirmation.ConfirmationActivity
import net.midemex.ui.document.DocumentActivity
import net.midemex.util.Constants
import net.midemex.util.Utils

import org.jetbrains.anko.doAsync

class RegisterActivity : AppCompatActivity(), RegisterMvpView {


    /**
     * Created anew on each Facebook button click; onActivityResult forwards results to it only
     * after the first click has initialized it.
     */
    lateinit var callbackManager: CallbackManager
    lateinit var currentActivity: RegisterActivity
    /**
     * True when the activity is started with an "email" extra. In that mode no password is
     * required, and origemPassed and userIdPassed override what sendRegister would otherwise send.
     */
    var completeRegister: Boolean = false
    /**
     * Only the exact value "1" adds the document step before registering; a missing or empty
     * config becomes "0".
     */
    var registerDocumentPhoto: String = ""
    /**
     * Set by RegisterCountryListCallback's phone-validity listener; isValidForm rejects the phone
     * while it is true.
     */
    var errorPhone: Boolean = false
    var origemPassed: String = ""
    var userIdPassed: String = ""
    /**
     * Request code that lets onActivityResult recognise the Google sign-in result.
     */
    private val RC_SIGN_IN = 6
    private lateinit var dialog: ProgressDialog
    private lateinit var mRegisterPresenter: RegisterPresenter<RegisterMvpView>
    private var googleSignInClient: GoogleSignInClient? = null
    private lateinit var dataManager: DataManager
    private lateinit var configService: ConfigService
    private lateinit var userService: UserService
    /**
     * Runs at construction, so currentActivity is set before onCreate.
     */
    init {
        currentActivity = this;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        dataManager = (application as MvpApp).dataManager
        configService = (application as MvpApp).configService

        userService = UserService(dataManager, configService)

        dddCCP.registerCarrierNumberEditText(edtRegisterMobilePhone)

        registerDocumentPhoto = configService.getConfigWithName("registrar_foto_documento") ?: ""
        if(registerDocumentPhoto == ""){
            registerDocumentPhoto = "0"
        }
        if(registerDocumentPhoto == "1"){
            btnRegister.text = resources.getString(R.string.next)
        }else{
            btnRegister.text = resources.getString(R.string.register)
        }

        // If the config is missing, this fallback is passed to Utils.getCountryNameCode; an empty
        // configured value skips setting a default country.
        var lingua_padrao = configService.getConfigWithName("lingua_padrao")
        if(lingua_padrao == null){
            lingua_padrao = "55"
        }
        var ligacaoTermoUso = configService.getConfigWithName("link_termos_de_uso")
        if(ligacaoTermoUso == null){
            ligacaoTermoUso = "https://portal.rides.example/app/portal/termosuso?cf=133"
        }

        // toBoolean is true only for "true" in any case, so any present value other than that
        // (e.g. "0") hides the social options; a missing config leaves them visible.
        var mostrarRedes = configService.getConfigWithName("mostrar_redes");
        if(mostrarRedes != null && mostrarRedes.toBoolean() == false){
            FrameLayoutFacebook.visibility = View.INVISIBLE
            FrameLayoutGmail.visibility = View.INVISIBLE
            orText.visibility = View.INVISIBLE
        }

        txtRegisterAdvise.text = resources.getString(R.string.advise_register, ligacaoTermoUso)

        if(lingua_padrao != ""){
            dddCCP.setDefaultCountryUsingNameCode(Utils.getCountryNameCode(lingua_padrao))
            dddCCP.resetToDefaultCountry()
        }

        // The list arrives later on the callback, which then changes the picker's preferred
        // countries.
        doAsync {

            getCountryList()
        }

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        // Completion mode: email and name are prefilled and locked, the password is hidden, and
        // orText becomes a prompt to confirm the data.
        val extras = intent.extras
        if(extras != null && extras.containsKey("email")){
            completeRegister = true
            val email = extras.getString("email")
            val name = extras.getString("name")
            val origem = extras.getString("origem")
            origemPassed = origem ?: ""
            val userId = extras.getString("userId")
            userIdPassed = userId ?: ""


            edtRegisterEmail.setText(email)
            edtRegisterName.setText(name)

            edtRegisterEmail.isEnabled = false
            edtRegisterName.isEnabled = false

            edtRegisterPassword.visibility = View.GONE

            FrameLayoutFacebook.visibility = View.INVISIBLE
            FrameLayoutGmail.visibility = View.INVISIBLE
            orText.visibility = View.VISIBLE
            orText.text = resources.getString(R.string.confirm_your_data)
        }

        mRegisterPresenter = RegisterPresenter(dataManager, configService)
        mRegisterPresenter.onAttach(this)

        dialog = ProgressDialog(this)

        val basicSignIn = GoogleSignInOptions.DEFAULT_SIGN_IN
        val gso = GoogleSignInOptions.Builder(basicSignIn).requestEmail().build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        // Clears any cached Google account before the sign-in button can start a new sign-in.
        googleSignInClient?.signOut()
        gmailButton.setOnClickListener {
            val signInIntent = googleSignInClient!!.signInIntent
            startActivityForResult(signInIntent,
                    RC_SIGN_IN
            )
        }
        // Each click ends any earlier Facebook session, then asks for public_profile and email. On
        // success it fetches the profile and registers with origem 2, an empty password and phone,
        // and the Facebook id.
        fbButton.setOnClickListener {
            LoginManager.getInstance().logOut()
            callbackManager = CallbackManager.Factory.create()
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
            LoginManager.getInstance().registerCallback(callbackManager, object :
                FacebookCallback<LoginResult>{
                override fun onSuccess(loginResult: LoginResult) {

                    Log.e("MainActivity", "Facebook token received")

                    //Creating the GraphRequest to fetch user details
                    val request = GraphRequest.newMeRequest(
                            loginResult.accessToken
                    ) { json, response ->
                        //Invoked once the GraphRequest completes
                        try {
                            // JSONObject.get throws when "email" or "name" is absent; the catch
                            // below logs it, nothing is registered and the user is told.
                            if (json.has("id")) {
                                val email = json.get("email").toString()
                                val name = json.get("name").toString()
                                val userId = json.get("id").toString()
                                sendRegister(email, "", "", name, 2, userId)
                            } else {
                                Log.e("FBLOGIN_FAILD", json.toString())
                                errorRegister("Não foi possível entrar com o Facebook.")
                            }
                        } catch (e: Exception) {
                            Log.e("FACEBOOK EXCEPTION: ", e.message.toString())
                            e.printStackTrace()
                            errorRegister("Não foi possível entrar com o Facebook.")
                        }
                    }
                    val parameters = Bundle()
                    parameters.putString("fields", "name,email,id,picture.type(large)")
                    request.parameters = parameters
                    request.executeAsync()
                }

                // Cancel and error only log; no progress dialog has been shown yet, so there is
                // nothing to dismiss.
                override fun onCancel() {
                    Log.e("MainActivity", "Facebook onCancel.")
                }

                override fun onError(error: FacebookException) {
                    Log.e("MainActivity", "Facebook onError.")
                    Log.e("MainActivity", error.message.toString())
                }
            })
        }

        btnRegister.setOnClickListener {
            verifyFields()
        }

        txtRegisterAdvise.setOnClickListener {
            val intent = Intent(android.content.Intent.ACTION_VIEW, Uri.parse(ligacaoTermoUso))
            startActivity(intent)
        }

        // Reacting only to ACTION_UP makes one Enter press submit once; returning true consumes
        // the key.
        edtRegisterPassword.setOnKeyListener{ _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP){
                verifyFields()
                true
            }else{
                false
            }
        }
    }

    /**
     * Manual form submissions always use origem 1.
     */
    private fun verifyFields() {
        if(isValidForm()){
            var email = edtRegisterEmail.text.toString()
            var pass = edtRegisterPassword.text.toString()
            var mobile = edtRegisterMobilePhone.text.toString()
            var name = edtRegisterName.text.toString()
            if(registerDocumentPhoto == "1"){
                openDocumentActivity(email, pass, mobile, name, 1)
            }else{
                sendRegister(email, pass, mobile, name, 1);
            }
        }
    }

    /**
     * DocumentActivity reports back under REQUEST_DOCUMENT_CODE, and onActivityResult then
     * finishes the registration.
     */
    private fun openDocumentActivity(email: String?, pass: String?, mobile: String?, name: String?, origem: Int, userId: String? = "") {
        var newAct = Intent(this, DocumentActivity::class.java)
        newAct.putExtra("email", email)
        newAct.putExtra("pass", pass)
        newAct.putExtra("mobile", mobile)
        newAct.putExtra("name", name)
        newAct.putExtra("origem", origem)

        startActivityForResult(newAct,Constants.REQUEST_DOCUMENT_CODE)
    }


    private fun getCountryList() {
        userService.getCountryList(RegisterCountryListCallback(this@RegisterActivity))
    }

    /**
     * Shows the dialog that the presenter callbacks later dismiss. The default
     * DocumentModel("","") sends an empty nrCPF and imData; the image is decoded and
     * Base64-encoded only when a path is given.
     */
    private fun sendRegister(email: String, pass: String, mobile: String, name: String, origem: Int, userId: String = "", document: DocumentModel = DocumentModel("","")) {
        dialog.setMessage(getString(R.string.loading))
        dialog.show()

        val idAndroid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        var documentBase64 = ""
        if(document.pathImgDocument != ""){
            val imgFoto = BitmapFactory.decodeFile(document.pathImgDocument)
            documentBase64 = Utils.bitmapToBase64(imgFoto)
        }
        // In completion mode a non-empty origemPassed string replaces the Int origem. For example,
        // a start with origem "2" followed by a form submit with origem 1 still sends "2".
        var params =  mutableMapOf(
                "cdTipoOrigem" to 6,
                "dsLogin" to email,
                "dsSenha" to pass,
                "stConfirmaUsuario" to 0,
                "cdTipoLoginOrigem" to (if(completeRegister && origemPassed != "") origemPassed else origem),
                "cdFilial" to "133",
                "dsNome" to name,
                "nrTelefone" to mobile)

        // Taken from the picker's current selection at submit time, not from the phone text.
        params.put("cdPaisIdioma", dddCCP.selectedCountryCode)
        params.put("userID", -1)
        params.put("cdUI", idAndroid)
        // Same override as cdTipoLoginOrigem: a passed provider id beats the one from this call.
        params.put("providerUserId", if(completeRegister && userIdPassed != "") userIdPassed else userId)
        params.put("cdApp", configService.getCdApp())
        params.put("uiAPP", "YOUR_UI_APP_ID")
        params.put("nrCPF", document.nrDocument)
        params.put("imData", documentBase64)

        val body = GenericModel().criaUsuario(params)

        // The presenter gets both the raw map and the body built from it, plus completeRegister.
        mRegisterPresenter.sendRegister(params, body, completeRegister, this)
    }


    /**
     * finish() removes the form from the back stack once confirmation is needed.
     */
    override fun openConfirmActivity() {
        dialog.dismiss()
        var newAct = Intent(this, ConfirmationActivity::class.java)
        newAct.putExtra("email", edtRegisterEmail.text.toString())
        startActivity(newAct)
        finish()
    }

    override fun errorRegister(msg: String) {
        dialog.dismiss()
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Returns RESULT_LOGIN_CODE with updateMenu and showAuthorizations to whichever activity
     * started this one for a result.
     */
    override fun openMainActivity(showAuthorizations: Boolean) {
        dialog.dismiss()
        val returnIntent = Intent()
        returnIntent.putExtra("updateMenu", true)
        returnIntent.putExtra("showAuthorizations", showAuthorizations)
        setResult(Constants.RESULT_LOGIN_CODE, returnIntent)
        finish()
    }


    /**
     * Checks every field instead of stopping at the first failure, so all errors show at once; the
     * password is required only outside completion mode.
     */
    private fun isValidForm(): Boolean {
        var ok = true

        if(edtRegisterEmail.text.toString().length == 0){
            if(Utils.isEmailValid(edtRegisterEmail.text.toString()) == false)
            {
                edtRegisterEmail.error = getString(R.string.field_required)
                ok = false
            }
        }
        if(completeRegister == false){
            if(edtRegisterPassword.text.toString().length == 0){
                edtRegisterPassword.error = getString(R.string.field_required)
                ok = false
            }
        }
        if(edtRegisterName.text.toString().length == 0){
            edtRegisterName.error = getString(R.string.field_required)
            ok = false
        }
        if(edtRegisterMobilePhone.text.toString().length == 0){
            edtRegisterMobilePhone.error = getString(R.string.field_required)
            ok = false
        }
        // Fails if either the picker's own check or the listener-set flag says the number is
        // invalid; this message replaces the "required" one set just above.
        if(errorPhone || !dddCCP.isValidFullNumber){
            edtRegisterMobilePhone.error = resources.getString(R.string.incorrect_format)
            ok = false
        }

        return ok

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Google results are matched by request code alone. Document results count only with
     * RESULT_DOCUMENT_CODE, so any other result leaves the user on the form. Every result is also
     * passed to Facebook's callbackManager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        } else if (requestCode == Constants.REQUEST_DOCUMENT_CODE && resultCode == Constants.RESULT_DOCUMENT_CODE) {

            // Field values are read again at return time, so edits made before opening
            // DocumentActivity are what get sent; null data sends nothing.
            var email = edtRegisterEmail.text.toString()
            var pass = edtRegisterPassword.text.toString()
            var mobile = edtRegisterMobilePhone.text.toString()
            var name = edtRegisterName.text.toString()
            if(data != null){
                val pathImgDocument = data.getStringExtra("pathImgDocument")
                val nrDocument = data.getStringExtra("nrDocument")
                val document = DocumentModel(nrDocument, pathImgDocument)
                Toast.makeText(applicationContext, "não travou", Toast.LENGTH_LONG)
                sendRegister(email, pass, mobile, name, 1, "", document);
            }
        }
        if (::callbackManager.isInitialized) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * getResult throws ApiException when sign-in fails or is cancelled, and that is only logged.
     * The !! calls expect id, email and display name to be present, and email was requested in the
     * sign-in options.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            Log.d("TAG_REGISTRA", account!!.id!!)
            sendRegister(account.email!!, "", "", account.displayName!!, 2, account.id!!)
        } catch (e: ApiException) {
            Log.e("login1", e.message.toString())
            Log.e("login2", e.statusCode.toString())
        }
    }


}
