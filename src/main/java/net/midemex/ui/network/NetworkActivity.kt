/*
 * Shows network tabs in a ViewPager with a TabLayout, reusing the ride details layout for them.
 * onCreate takes DataManager and ConfigService from the application and builds a UserService from
 * them. It then binds NetworkTabsAdapter to the pager, and the home arrow closes the screen.
 */
package net.midemex.ui.network

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_ride_details.*
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.NetworkTabsAdapter
import net.midemex.data.DataManager
import net.midemex.service.ConfigService
import net.midemex.service.UserService

class NetworkActivity : AppCompatActivity(), NetworkMvpView {

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private var userService: UserService? = null

    /**
     * Public and late-initialized, so reading it before onCreate has run throws.
     */
    lateinit var dataManager: DataManager

    private lateinit var fragmentAdapter: NetworkTabsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_details)

        dataManager = (application as MvpApp).dataManager
        val configService : ConfigService =  (application as MvpApp).configService
        userService = UserService(dataManager, configService)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        fragmentAdapter = NetworkTabsAdapter(supportFragmentManager, this)

        viewpager_ride.adapter = fragmentAdapter

        // This must follow setting the adapter, because the TabLayout builds its tabs from the
        // pager's adapter and uses the adapter's page titles.
        tabs_ride.setupWithViewPager(viewpager_ride)
    }

}
