package net.midemex.ui.authorization

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface AuthorizationMvpPresenter<V : AuthorizationMvpView> : MvpPresenter<V> {

    fun getAuthorizations(activity: Activity)

}
