package net.midemex.ui.rideList

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.ui.completed.CompletedMvpView
import net.midemex.ui.completed.CompletedPresenter
import net.midemex.util.Constants

/**
 * "My rides" from the logged-in menu: every finished or cancelled ride of the user, with no date
 * or status filter (the completed-rides screen narrows the same list). A ride opens its details.
 */
class RideListActivity : AppCompatActivity(), CompletedMvpView {

    private lateinit var mPresenter: CompletedPresenter<CompletedMvpView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycleview)
        // Raw pixels, as on the other list screens.
        findViewById<RecyclerView>(R.id.list_recyclerview).setPadding(28, 28, 28, 28)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        mPresenter = CompletedPresenter((application as MvpApp).dataManager)
        mPresenter.onAttach(this)
        // Empty dates and status ask for the whole history.
        mPresenter.initialDate = ""
        mPresenter.finalDate = ""
        mPresenter.status = ""
        mPresenter.getCompletedRides(this)
    }

    override fun closeRunning(msg: String, idRide: Int) {
        // Follow the ride on the map screen, which reads "idRide" as a String.
        setResult(Constants.RESULT_IN_PROGRESS_CODE, Intent().putExtra("idRide", idRide.toString()))
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
