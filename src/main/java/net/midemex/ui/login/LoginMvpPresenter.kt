/*
 * The login screen's two requests of its presenter: one built from a key-value map, one from a
 * request envelope.
 */
package net.midemex.ui.login

import android.app.Activity
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface LoginMvpPresenter<V : LoginMvpView> : MvpPresenter<V> {

    fun startLogin(data: MutableMap<String, Any>, activity: Activity)

    fun sendAnonymousLogin(activity: Activity, model: RequestGenericEnvelope)

}
