/*
 * Shows a ride's details in tabs. onCreate decodes the ride from a JSON string extra with Gson and
 * reads whether rating is allowed. It gives both to a RideDetailsTabsAdapter that backs a
 * ViewPager linked to a TabLayout. The home button finishes the activity.
 */
package net.midemex.ui.rideDetails

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.RideDetailsTabsAdapter
import net.midemex.data.DataManager
import net.midemex.model.RidesModel

class RideDetailsActivity : AppCompatActivity(), RideDetailsMvpView {

    private var mRideDetailsPresenter: RideDetailsPresenter<RideDetailsMvpView>? = null
    private lateinit var dataManager: DataManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_details)
        dataManager = (application as MvpApp).dataManager
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // A missing "ride" extra gives a null string, and Gson returns null for it, so rides can
        // be null when it reaches the adapter.
        var rides = Gson().fromJson(intent.getStringExtra("ride"), RidesModel::class.java)
        // Rating stays allowed unless the caller explicitly passes canRating false.
        var canRating = intent.getBooleanExtra("canRating", true)
        val adapter = RideDetailsTabsAdapter(supportFragmentManager, rides, canRating, this)
        findViewById<ViewPager>(R.id.viewpager_ride).adapter = adapter
        // The tabs are built from the pager's adapter, so each tab follows one adapter page.
        findViewById<TabLayout>(R.id.tabs_ride).setupWithViewPager(findViewById<ViewPager>(R.id.viewpager_ride))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
