package net.midemex.ui.address

import net.midemex.ui.base.MvpPresenter

/**
 * The screen asks nothing beyond onAttach of its presenter.
 */
interface AddressMvpPresenter<V : AddressMvpView> : MvpPresenter<V>
