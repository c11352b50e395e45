package net.midemex.ui.network

import net.midemex.ui.base.MvpPresenter

/**
 * The screen asks nothing beyond onAttach of its presenter.
 */
interface NetworkMvpPresenter<V : NetworkMvpView> : MvpPresenter<V>
