package net.midemex.ui.main

import net.midemex.ui.base.MvpView

/**
 * Callbacks the presenter and its background tasks make on the map screen.
 */
interface MainMvpView : MvpView {

    fun setupStep(step: String)

    fun getVehicle()

    fun errorResponse(msg: String)

}
