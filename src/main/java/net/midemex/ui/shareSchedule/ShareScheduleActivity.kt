package net.midemex.ui.shareSchedule

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.ShareListAdapter

/**
 * Scheduled rides when schedules are shared (config compartilha_agendamento): the user's own in
 * the first tab, the other passengers' in the second.
 */
class ShareScheduleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_details)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        val pager = findViewById<ViewPager>(R.id.viewpager_ride)
        pager.adapter = ShareListAdapter(supportFragmentManager, this, (application as MvpApp).dataManager)
        findViewById<TabLayout>(R.id.tabs_ride).setupWithViewPager(pager)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The tabs open the ride details through this activity, so the answer (15: the ride was
        // cancelled there) is handed on to them to reload their lists.
        @Suppress("DEPRECATION")
        for (fragment in supportFragmentManager.fragments) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
