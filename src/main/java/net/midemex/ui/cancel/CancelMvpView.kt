package net.midemex.ui.cancel

import net.midemex.ui.base.MvpView

/**
 * Callbacks the presenter makes on the screen.
 */
interface CancelMvpView : MvpView {

    fun closeRunning(msg: String, idRide: Int)

}
