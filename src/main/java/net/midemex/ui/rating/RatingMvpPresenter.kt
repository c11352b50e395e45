package net.midemex.ui.rating

import android.app.Activity
import net.midemex.model.RideDetailModel
import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface RatingMvpPresenter<V : RatingMvpView> : MvpPresenter<V> {

    fun getRatingOptions(activity: Activity, idRide: Int, objectDetails: RideDetailModel?)

}
