/*
 * Lets the user pick an address from tabbed results, and hands the tabs the address model they
 * fill. The "type" extra chooses that model: the app-wide start or destination model, or a new
 * AddressModel built from the type. A ViewPager holds the tab pages and the TabLayout mirrors it.
 * Each page the user selects is loaded through the adapter's loadTab, and the home arrow closes
 * the screen.
 */
package net.midemex.ui.moreResults

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import kotlinx.android.synthetic.main.activity_more_results.*
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.MoreResultsTabsAdapter
import net.midemex.model.AddressModel

class MoreResultsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_results)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // A missing extra yields null here, and null falls through to the else branch below.
        val type = intent.getStringExtra("type")

        // "init" and "destiny" are the ride's shared models; a favourite or a stop is an address
        // of its own, which the tabs fill and send back under its own type.
        val addressModel = when (type) {
            "init" -> (application as MvpApp).initAddressModel
            "destiny" -> (application as MvpApp).destinationAddressModel
            else -> AddressModel(type)
        }

        val mMoreResultsTabsAdapter = MoreResultsTabsAdapter(supportFragmentManager, addressModel, this)

        // Keeps up to three pages on either side of the current one alive, so tabs already loaded
        // keep their state when the user swipes away from them.
        viewpager_ride.offscreenPageLimit = 3
        viewpager_ride.adapter = mMoreResultsTabsAdapter

        tabs_ride.setupWithViewPager(viewpager_ride)

        viewpager_ride.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                mMoreResultsTabsAdapter.loadTab(position)
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
