package net.midemex.ui.completed

import net.midemex.ui.base.MvpView

/**
 * Callbacks the presenter makes on the screen.
 */
interface CompletedMvpView : MvpView {

    fun closeRunnig(msg: String, idRide: Int)

}
