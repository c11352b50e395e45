package net.midemex.ui.authorization

import net.midemex.ui.base.MvpView

/**
 * Callbacks the presenter makes on the screen.
 */
interface AuthorizationMvpView : MvpView {

    fun closeAuth(msg: String)

}
