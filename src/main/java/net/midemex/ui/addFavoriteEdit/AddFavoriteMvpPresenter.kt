package net.midemex.ui.addFavoriteEdit

import net.midemex.ui.base.MvpPresenter

/**
 * The screen asks nothing beyond onAttach of its presenter.
 */
interface AddFavoriteMvpPresenter<V : AddFavoriteMvpView> : MvpPresenter<V>
