/*
 * Shows the user's scheduled rides in a recycler view. Loading and binding are handed to the
 * presenter, which is given this activity. The list is reloaded when the details screen returns
 * the scheduled result code. closeRunning hands a ride id back to the caller with the in-progress
 * code.
 */
package net.midemex.ui.scheduled

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_recycleview.*

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.util.Constants

class ScheduledActivity: AppCompatActivity(), ScheduledMvpView {

    private lateinit var dataManager: DataManager

    private lateinit var mScheduledPresenter: ScheduledPresenter<ScheduledMvpView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycleview)
        // setPadding takes pixel values, so the padding is not scaled by screen density.
        list_recyclerview.setPadding(28,28,28,28)

        dataManager = (application as MvpApp).dataManager
        mScheduledPresenter = ScheduledPresenter(dataManager)

        mScheduledPresenter.onAttach(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // The list load starts as soon as the screen is created.
        getScheduledRides()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home-> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun getScheduledRides() {
        mScheduledPresenter.getScheduledRides(this)
    }

    /**
     * The ride id is sent as a String extra under "idRide", so the receiver has to read it as text
     * and not as an Int.
     */
    override fun closeRunning(msg: String, idRide: Int) {
        val returnIntent =  Intent()
        returnIntent.putExtra("idRide", idRide.toString())
        setResult(Constants.RESULT_IN_PROGRESS_CODE, returnIntent)

        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("TAG_SCHEDULE", "onActivityResult $resultCode")
        // 15 is returned by the ride details screen
        if(resultCode == Constants.RESULT_SCHEDULED_CODE)
            getScheduledRides()
    }
}
