/*
 * Ties the terms-of-use view type to BasePresenter, handing it the DataManager, and provides
 * decideNextActivity for TermsOfUseMvpPresenter.
 */
package net.midemex.ui.termsOfUse

import net.midemex.data.DataManager
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.ui.base.BasePresenter

class TermsOfUsePresenter<V: TermsOfUseMvpView> constructor(dataManager: DataManager) : BasePresenter<V>(dataManager), TermsOfUseMvpPresenter<V> {
    override fun decideNextActivity(model: RequestGenericEnvelope) {
    }
}
