package net.midemex.ui.confirmation

import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface ConfirmationMvpPresenter<V : ConfirmationMvpView> : MvpPresenter<V> {

    fun sendRequest(model: RequestGenericEnvelope)

}
