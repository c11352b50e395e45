package net.midemex.ui.rideDetails

import net.midemex.ui.base.MvpPresenter

/**
 * The screen asks nothing beyond onAttach of its presenter.
 */
interface RideDetailsMvpPresenter<V : RideDetailsMvpView> : MvpPresenter<V>
