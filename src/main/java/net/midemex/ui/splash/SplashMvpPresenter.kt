package net.midemex.ui.splash

import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface SplashMvpPresenter<V : SplashMvpView> : MvpPresenter<V> {

    fun decideNextActivity(model: RequestGenericEnvelope)

}
