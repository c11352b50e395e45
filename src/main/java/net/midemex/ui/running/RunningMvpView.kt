package net.midemex.ui.running

import net.midemex.ui.base.MvpView

/**
 * Callbacks the presenter makes on the screen.
 */
interface RunningMvpView : MvpView {

    fun closeRunning(msg: String, idRide: Int)

}
