/*
 * Presenter for the splash view, built on the base presenter with the data manager passed to its
 * constructor; decideNextActivity has an empty body.
 */
package net.midemex.ui.splash

import net.midemex.data.DataManager
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.ui.base.BasePresenter

class SplashPresenter<V : SplashMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager), SplashMvpPresenter<V> {

    override fun decideNextActivity(model: RequestGenericEnvelope) {
    }


}
