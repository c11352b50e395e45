/*
 * Shows the terms of use in a WebView and routes the user by their choice. Accepting clears the
 * seeTermsOfUse flag and opens the main screen, and rejecting sets the flag and ends the app. Both
 * services come from the application object in onCreate, so the button handlers rely on onCreate
 * having run.
 */
package net.midemex.ui.termsOfUse

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.service.ConfigService
import net.midemex.ui.main.MainActivity

class TermsOfUseActivity : AppCompatActivity(), TermsOfUseMvpView {

    lateinit var configService: ConfigService
    private lateinit var dataManager: DataManager

    /**
     * Clears the flag even when the accept button already did, then finishes so Back cannot return
     * to this screen.
     */
    override fun openMainActivity() {
        dataManager.seeTermsOfUse = false
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_of_use)

        configService = (application as MvpApp).configService
        dataManager = (application as MvpApp).dataManager

        // Uses the configured link when the config service returns one for this name, otherwise
        // the fixed default address.
        var link = configService.getConfigWithName("link_termos_de_uso")
            ?: "https://portal.example/app/portal/termosuso?cf=133"

        findViewById<WebView>(R.id.wvTermsOfUse).loadUrl(link)


        findViewById<Button>(R.id.btnAccept).setOnClickListener {
            dataManager.seeTermsOfUse = false
            openMainActivity()
        }

        findViewById<Button>(R.id.btnReject).setOnClickListener {
            dataManager.seeTermsOfUse = true
            closeApp()
        }
    }

    // Closes every activity of the task and terminates the process
    fun closeApp() {
        finishAffinity()
        System.exit(0)
    }
}
