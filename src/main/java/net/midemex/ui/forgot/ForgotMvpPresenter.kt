package net.midemex.ui.forgot

import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface ForgotMvpPresenter<V : ForgotMvpView> : MvpPresenter<V> {

    fun sendRequest(model: RequestGenericEnvelope)

}
