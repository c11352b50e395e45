package net.midemex.ui.splash

import net.midemex.ui.base.MvpView

/**
 * Callbacks the presenter makes on the screen.
 */
interface SplashMvpView : MvpView {

    fun openMainActivity()

    fun openAskLocation()

    fun openLoginActivity()

}
