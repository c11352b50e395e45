package net.midemex.ui.scheduled

import net.midemex.ui.base.MvpView

/**
 * Callbacks the presenter makes on the screen.
 */
interface ScheduledMvpView : MvpView {

    fun closeRunning(msg: String, idRide: Int)

}
