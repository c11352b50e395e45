package net.midemex.ui.running

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface RunningMvpPresenter<V : RunningMvpView> : MvpPresenter<V> {

    fun getRunningRides(activity: Activity)

}
