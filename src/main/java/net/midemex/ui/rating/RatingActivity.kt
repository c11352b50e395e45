/*
 * Shows the rating screen for a ride. onCreate builds a RatingPresenter from the application's
 * DataManager and ConfigService, attaches this activity as its view, reads the ride id and ride
 * details from the launching intent, and hands them to the presenter. The action bar's home button
 * closes the screen.
 */
package net.midemex.ui.rating

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.RideDetailModel

class RatingActivity : AppCompatActivity(), RatingMvpView {

    private lateinit var mRatingPresenter: RatingPresenter<RatingMvpView>
    private lateinit var dataManager: DataManager
    var objectDetails: RideDetailModel? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rating)
        dataManager = (application as MvpApp).dataManager
        mRatingPresenter = RatingPresenter(dataManager, (application as MvpApp).configService)
        mRatingPresenter.onAttach(this)
        // A missing "idRide" extra yields 0, and that 0 is still passed to the presenter.
        val idRide = intent.getIntExtra("idRide", 0)
        objectDetails = intent.getSerializableExtra("objectDetails") as RideDetailModel?
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // Runs last, so the presenter is attached and objectDetails is already read from the
        // intent when the presenter receives them.
        getRatingOptions(idRide)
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

    private fun getRatingOptions(idRide: Int) {
        mRatingPresenter.getRatingOptions(this, idRide, objectDetails)
    }
}
