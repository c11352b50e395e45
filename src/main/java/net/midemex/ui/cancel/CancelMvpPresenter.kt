package net.midemex.ui.cancel

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface CancelMvpPresenter<V : CancelMvpView> : MvpPresenter<V> {

    fun getCancelOptions(activity: Activity)

    fun cancelRide(activity: Activity, idRide: Int, selectedId: Int)

}
