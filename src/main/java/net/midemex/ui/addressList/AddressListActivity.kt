package net.midemex.ui.addressList

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.AddressTabsAdapter

/**
 * "My addresses" from the logged-in menu: the user's favourites and recent addresses in tabs.
 * Picking one makes it the pickup address (the fragments store it on the app) and returns it with
 * result 5, as the address screen does.
 */
class AddressListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_details)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // The pickup model carries the type "init" that the fragments send back.
        val address = (application as MvpApp).initAddressModel
        val pager = findViewById<ViewPager>(R.id.viewpager_ride)
        pager.adapter = AddressTabsAdapter(supportFragmentManager, address, this)
        findViewById<TabLayout>(R.id.tabs_ride).setupWithViewPager(pager)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
