/*
 * Shows one network contact's details. onCreate builds a presenter, attaches this view, then asks
 * the presenter to load the person named by the "cdPessoa" extra into the layout's views.
 */
package net.midemex.ui.networkContact

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager

class NetworkContactActivity : AppCompatActivity(), NetworkContactMvpView {

    private lateinit var dataManager: DataManager
    private lateinit var mNetworkContactPresenter: NetworkContactPresenter<NetworkContactMvpView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_contact)
        dataManager = (application as MvpApp).dataManager
        mNetworkContactPresenter = NetworkContactPresenter(dataManager)
        // The presenter holds this view from here on, but getNetworkInfo writes directly to the
        // activity passed to it.
        mNetworkContactPresenter.onAttach(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // A missing extra gives 0, and that 0 is still sent as the requested id.
        val cdPessoa = intent.getIntExtra("cdPessoa", 0)
        mNetworkContactPresenter.getNetworkInfo(cdPessoa, this)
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
