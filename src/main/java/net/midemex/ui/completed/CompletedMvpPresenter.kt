package net.midemex.ui.completed

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface CompletedMvpPresenter<V : CompletedMvpView> : MvpPresenter<V> {

    fun getCompletedRides(activity: Activity)

}
