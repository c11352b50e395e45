package net.midemex.ui.rideDetails

import net.midemex.ui.base.MvpView

/**
 * The presenter makes no callbacks on this screen; the type ties the two together.
 */
interface RideDetailsMvpView : MvpView
