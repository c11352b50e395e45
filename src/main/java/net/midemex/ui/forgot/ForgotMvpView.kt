package net.midemex.ui.forgot

import net.midemex.ui.base.MvpView

/**
 * Callbacks the presenter makes on the screen.
 */
interface ForgotMvpView : MvpView {

    fun openLoginActivity(msg: String)

    fun openConfirmationActivity()

    fun errorResponse(msg: String)

}
