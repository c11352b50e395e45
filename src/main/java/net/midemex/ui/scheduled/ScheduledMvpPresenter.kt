package net.midemex.ui.scheduled

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface ScheduledMvpPresenter<V : ScheduledMvpView> : MvpPresenter<V> {

    fun getScheduledRides(activity: Activity)

}
