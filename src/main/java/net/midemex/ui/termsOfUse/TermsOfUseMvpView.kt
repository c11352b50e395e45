package net.midemex.ui.termsOfUse

import net.midemex.ui.base.MvpView

/**
 * Callbacks the presenter makes on the screen.
 */
interface TermsOfUseMvpView : MvpView {

    fun openMainActivity()

}
