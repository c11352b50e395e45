package net.midemex.ui.confirmation

import net.midemex.ui.base.MvpView

/**
 * Callbacks the presenter invokes with the server's message after a resend request.
 */
interface ConfirmationMvpView: MvpView {
    //Funcoes callbacks retorno de response
    fun openLoginActivity(msg: String)
    fun errorResponse(msg: String)
}
