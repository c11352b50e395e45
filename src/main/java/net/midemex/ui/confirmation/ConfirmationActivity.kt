/*
 * Lets the user ask for the account confirmation email to be sent again, then returns to the login
 * screen once the server accepts it. onCreate builds the presenter from the application's data
 * manager, attaches this screen as its view, reads the address from the "email" extra and wires
 * the resend button. resendConfirmationEmail shows the progress dialog and hands a request to the
 * presenter, which answers through openLoginActivity or errorResponse; both close the dialog.
 */
package net.midemex.ui.confirmation

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_confirmation.*

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.model.GenericModel
import net.midemex.service.ConfigService
import net.midemex.ui.login.LoginActivity

class ConfirmationActivity : AppCompatActivity(), ConfirmationMvpView {

    //SERVICOS
    lateinit var configService: ConfigService

    @SuppressLint("StaticFieldLeak")
    private lateinit var mConfirmationPresenter: ConfirmationPresenter<ConfirmationMvpView>

    private lateinit var dialog: ProgressDialog
    private lateinit var email: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirmation)

        val dataManager = (application as MvpApp).dataManager
        configService = (application as MvpApp).configService

        mConfirmationPresenter = ConfirmationPresenter(dataManager)
        // The presenter reports results through its attached view, so attaching must happen before
        // any request can be sent.
        mConfirmationPresenter.onAttach(this)

        dialog = ProgressDialog(this)

        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey("email")) {
                // email is set only when this key is present; since it is lateinit, pressing
                // resend without it throws.
                email = extras.getString("email")!!
            }
        }

        setSupportActionBar(this.toolbar)
        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar!!.setDisplayShowHomeEnabled(true)

        this.btnResend.setOnClickListener{
            resendConfirmationEmail()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun openLoginActivity(msg: String) {
        dialog.dismiss()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

        //Intent nova activity
        object : Thread() {
            override fun run() {
                try {
                    sleep(1000)
                    val i = Intent(this@ConfirmationActivity, LoginActivity::class.java)
                    startActivity(i)
                    finish()

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }.start()
    }

    override fun errorResponse(msg: String) {
        dialog.dismiss()

        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    private fun resendConfirmationEmail(){
        dialog.setMessage(getString(R.string.loading))
        dialog.show()

        // Falls back to a fixed address when the configuration has no "link_perfil" entry.
        var link = configService.getConfigWithName("link_perfil")
        if (link == null)
            link = "https://portal.example"

        val hashMap = mapOf(
            Pair("dsEmail", email),
            Pair("dsDns", link.replace("http://","")
                .replace("https://", ""))
        )

        val request = GenericModel().reenviarEmailConfirmacao(hashMap)

        mConfirmationPresenter.sendRequest(request)
    }
}
