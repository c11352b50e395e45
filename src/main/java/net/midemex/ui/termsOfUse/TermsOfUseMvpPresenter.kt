package net.midemex.ui.termsOfUse

import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface TermsOfUseMvpPresenter<V : TermsOfUseMvpView> : MvpPresenter<V> {

    fun decideNextActivity(model: RequestGenericEnvelope)

}
