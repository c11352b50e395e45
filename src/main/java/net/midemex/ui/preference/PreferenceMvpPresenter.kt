package net.midemex.ui.preference

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface PreferenceMvpPresenter<V : PreferenceMvpView> : MvpPresenter<V> {

    fun getPreferences(activity: Activity)

}
