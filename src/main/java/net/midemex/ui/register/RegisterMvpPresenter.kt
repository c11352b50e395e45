/*
 * The registration screen's one request of its presenter, carrying a key-value map, a request
 * envelope and a completion flag.
 */
package net.midemex.ui.register

import android.app.Activity
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface RegisterMvpPresenter<V : RegisterMvpView> : MvpPresenter<V> {

    fun sendRegister(data: Map<String, Any>, model: RequestGenericEnvelope, completeRegister: Boolean, activity: Activity)

}
