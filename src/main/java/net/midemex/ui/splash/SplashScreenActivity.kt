/*
 * Shows the splash layout for a fixed delay, then opens either the main screen or the location
 * prompt, depending on two flags in the app's data manager. onCreate gets the data manager before
 * it posts the navigation runnable to a Handler, and onDestroy removes that runnable so it cannot
 * fire later. Each open method finishes this activity after starting the next one.
 */
package net.midemex.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.ui.askLocation.AskLocation
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.main.MainActivity

class SplashScreenActivity : AppCompatActivity(), SplashMvpView {

    private var mDelayHandler: Handler? = null

    private val mSplashPresenter: SplashPresenter<SplashMvpView>? = null

    private lateinit var dataManager: DataManager

    /**
     * Delay in milliseconds before mRunnable runs.
     */
    private val SPLASH_DELAY: Long = 3000

    private val mRunnable: Runnable = Runnable {

            // Skips navigation if the activity began finishing during the delay.
            if (!isFinishing) {
                // The main screen opens only when requestedLocation is true and seeTermsOfUse is
                // false; any other combination, for example location not yet requested, goes to
                // the location prompt.
                if (dataManager.requestedLocation == true && dataManager.seeTermsOfUse == false) {
                    openMainActivity()
                } else {
                    openAskLocation()
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Must be set before the delayed runnable reads the flags through this lateinit field.
        dataManager = (application as MvpApp).dataManager
        mDelayHandler = Handler()

        //Navigate with delay
        mDelayHandler!!.postDelayed(mRunnable, SPLASH_DELAY)
    }

    override fun openMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the splash from the back stack, so Back does not return to it.
        finish()
    }

    override fun openAskLocation() {
        startActivity(Intent(this, AskLocation::class.java))
        finish()
    }

    override fun openLoginActivity() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    public override fun onDestroy() {

        // Removes a still-pending navigation so a destroyed splash does not start another
        // activity.
        if (mDelayHandler != null) {
            mDelayHandler!!.removeCallbacks(mRunnable)
        }

        super.onDestroy()
    }

}
