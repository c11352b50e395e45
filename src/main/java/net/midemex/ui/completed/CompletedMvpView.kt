package net.midemex.ui.completed

import net.midemex.ui.base.MvpView

/**
 * Callbacks the presenter makes on the screen.
 */
interface CompletedMvpView : MvpView {

    fun closeRunning(msg: String, idRide: Int)

}
