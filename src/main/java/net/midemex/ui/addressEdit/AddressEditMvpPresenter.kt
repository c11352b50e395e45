package net.midemex.ui.addressEdit

import net.midemex.ui.base.MvpPresenter

/**
 * The screen asks nothing beyond onAttach of its presenter.
 */
interface AddressEditMvpPresenter<V : AddressEditMvpView> : MvpPresenter<V>
