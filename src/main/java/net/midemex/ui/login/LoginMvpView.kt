/*
 * Actions a login screen such as LoginActivity exposes: opening the register, forgot-password,
 * confirmation or main flow, or showing an error.
 */
package net.midemex.ui.login

import net.midemex.ui.base.MvpView

interface LoginMvpView : MvpView {

    fun openRegisterActivity(name: String, email: String, origem:String, userId:String)

    fun openForgotActivity()

    fun openMainActivity(showAuthorizations: Boolean)

    fun openConfirmationActivity()

    fun errorResponse(msg: String)

}
