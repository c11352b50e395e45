/*
 * Shows the user's rides in progress in a RecyclerView screen. onCreate builds a RunningPresenter
 * over the app's DataManager, attaches this activity as its view and asks it to load rides. When
 * the presenter reports a chosen ride through closeRunning, the activity hands the ride id back to
 * its caller and closes.
 */
package net.midemex.ui.running

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.util.Constants
import net.midemex.util.Utils

class RunningActivity : AppCompatActivity(), RunningMvpView {


    private lateinit var mRunningPresenter: RunningPresenter<RunningMvpView>
    private lateinit var dataManager: DataManager

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycleview)
        Utils.setLightStatusBar(window)
        findViewById<RecyclerView>(R.id.list_recyclerview).setPadding(28, 28, 28, 28)

        this.dataManager = (application as MvpApp).dataManager
        this.mRunningPresenter = RunningPresenter(dataManager)
        // Attaching must come before getRunningRides, because a later click on a ride reaches
        // closeRunning through the presenter's attached view.
        this.mRunningPresenter.onAttach(this)

        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.setHomeButtonEnabled(true)
        getRunningRides()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The Up arrow enabled above arrives as android.R.id.home, and finishing here sets no
        // result for the caller.
        when(item.getItemId()){
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun getRunningRides(){
        mRunningPresenter.getRunningRides(this)
    }

    override fun closeRunning(msg: String, idRide: Int) {
        val returnIntent = Intent()
        // The id travels as a String, so the caller must read it with getStringExtra; for example,
        // ride 42 arrives as "42".
        returnIntent.putExtra("idRide", idRide.toString())
        setResult(Constants.RESULT_IN_PROGRESS_CODE, returnIntent)
        finish()
    }

}
