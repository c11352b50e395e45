/*
 * View callbacks a register presenter uses to report errors and navigate.
 */
package net.midemex.ui.register

import net.midemex.ui.base.MvpView

interface RegisterMvpView : MvpView {
    fun errorRegister(msg: String)
    fun openMainActivity(showAuthorizations: Boolean)
    fun openConfirmActivity()
}
