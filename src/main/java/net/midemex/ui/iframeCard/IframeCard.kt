/*
 * Hosts a card checkout page in a WebView and decides when to reveal the page and when to close,
 * using three flags. The start address comes from the "url_my_pos" config entry or a fallback,
 * with the user's id and a fixed filial appended. shouldOverrideUrlLoading sets the flags when a
 * navigation matches a known checkout address. onPageFinished reads them after each page loads.
 * The flags are only ever set to true, so once set they apply to every later page.
 */
package net.midemex.ui.iframeCard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.util.Constants

class IframeCard : AppCompatActivity() {

    private lateinit var dataManager: DataManager
    val TAG = "TAG_IFRAME_CARD"

    /**
     * Once this is set, every finished page hides the progress bar and shows the WebView.
     */
    var closeLoading = false
    /**
     * When true, the next finished page returns a result and ends the activity.
     */
    var closePage = false
    /**
     * Chooses the result code that is returned when the page closes.
     */
    var success = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_iframe_card)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }

        dataManager = (application as MvpApp).dataManager
        val configService = (application as MvpApp).configService
        val dataLogin = dataManager.getDataLoginModel()

        // A config value, when present, replaces the fallback address.
        var mypos = configService.getConfigWithName("url_my_pos")

        if (mypos == null)
            mypos = "https://portal.example/suporte/php/MyPos/index_api.php"

        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            // Matching uses exact string equality, so a URL with an extra query string or a
            // trailing slash sets no flag and is simply loaded.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {

                Log.d(TAG,url)

                if (url == "https://mypos.eu/vmp/checkout/pmnt"){
                    closeLoading = true
                }
                else if (url == "https://mypos.eu/vmp/checkout/userCancel"){
                    closePage = true
                }
                else if (url == "https://mypos.eu/vmp/checkout/pmnt/paymentSuccess"){
                    success = true
                }
                else if (url == "http://portal.example/suporte/handler/interacao/MyPosCallBack.ashx" || url == "https://mypos.eu/vmp/checkout/userOk") {
                    closePage = true
                    success = true
                }

                // this will load the url of the WebView
                view?.loadUrl(url)

                // Returning true marks the navigation as handled by the app. Loading the URL
                // through the view above keeps it inside this WebView.
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (closeLoading){
                    findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                    findViewById<WebView>(R.id.webview).visibility = View.VISIBLE
                }

                // A page closed by the passenger's cancel hands back RESULT_CANCELED, so the card
                // screen lists its cards again only after a completed payment.
                if(closePage){
                    val resultIntent = Intent()
                    // Example: after the cancel URL alone, success is still false, so the result
                    // is RESULT_CANCELED. If the payment-success URL was seen earlier, success
                    // stays true and the same cancel returns RESULT_IFRAME_CODE.
                    setResult(if (success) Constants.RESULT_IFRAME_CODE else Activity.RESULT_CANCELED, resultIntent)
                    finish()
                }

            }
        }

        // JavaScript is enabled before the first load so the checkout page runs its scripts.
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true

        // After that we will load the url.
        findViewById<WebView>(R.id.webview).loadUrl(mypos + "?id=" + dataLogin.id + "&filial=133")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                // Finishing here sets no result, so the caller receives Android's default
                // RESULT_CANCELED.
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
