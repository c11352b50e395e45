/*
 * Sends a password-reset request for the email typed on this screen and reacts to the result the
 * presenter reports back. onCreate takes the data manager and config service from the application
 * object, builds the presenter and attaches this activity as its view. It also creates the
 * progress dialog that forgotPassword shows and that each of the three view callbacks dismisses.
 * The presenter's outcome then either shows an error toast, opens the confirmation screen with the
 * typed email, or returns to login after a short pause.
 */
package net.midemex.ui.forgot

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.model.GenericModel
import net.midemex.service.ConfigService
import net.midemex.ui.confirmation.ConfirmationActivity
import net.midemex.ui.login.LoginActivity

class ForgotActivity : AppCompatActivity(), ForgotMvpView {

    private lateinit var mForgotPresenter: ForgotPresenter<ForgotMvpView>
    private lateinit var dialog: ProgressDialog
    lateinit var configService: ConfigService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot)

        val dataManager = (application as MvpApp).dataManager
        configService = (application as MvpApp).configService
        mForgotPresenter = ForgotPresenter(dataManager)
        // The presenter's callbacks reach this screen through mvpView!!, so the view is attached
        // here, before the button can send a request.
        mForgotPresenter.onAttach(this)
        dialog = ProgressDialog(this)

        //region Configurações Toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        // The !! relies on setSupportActionBar above having installed the toolbar. The up arrow is
        // handled by onSupportNavigateUp, which behaves like back.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        //endregion

        findViewById<Button>(R.id.btnRescue).setOnClickListener {
            forgotPassword()
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun openLoginActivity(msg: String) {
        dialog.dismiss()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

        // The one-second sleep runs on a worker thread so the success toast can show before the
        // login screen opens, and finish drops this screen from the back stack.
        val thread = object : Thread() {
            override fun run() {
                try {
                    Thread.sleep((1 * 1000).toLong())

                    val intent = Intent(this@ForgotActivity, LoginActivity::class.java)
                    startActivity(intent)
                    finish()

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        thread.start()

    }

    override fun openConfirmationActivity() {
        dialog.dismiss()
        val intent = Intent(this, ConfirmationActivity::class.java)
        // The email is read from the field again when the response arrives, so any edits made
        // while the request was pending are what get passed on.
        intent.putExtra("email", findViewById<EditText>(R.id.edtRescueEmail).text.toString())
        startActivity(intent)
    }

    override fun errorResponse(msg: String) {
        dialog.dismiss()
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    private fun forgotPassword() {
        dialog.setMessage(getString(R.string.loading))
        dialog.show()

        val userName = findViewById<EditText>(R.id.edtRescueEmail).text.toString()

        // This default host is used unless the "link_perfil" config entry is present.
        var linkPerfil = "https://profile-portal.example"

        val linkPerfilConfig = configService.getConfigWithName("link_perfil")

        if (linkPerfilConfig != null) {
            linkPerfil = linkPerfilConfig
        }

        linkPerfil = linkPerfil.replace("http://", "").replace("https://", "")

        val params = mapOf(
            Pair("dsEmail", userName),
            Pair("dsDns", linkPerfil)
        )
        // The dialog shown above stays open until one of the presenter's callbacks dismisses it.
        val envelope = GenericModel().esqueceuaSenha(params)
        mForgotPresenter.sendRequest(envelope)
    }
}
