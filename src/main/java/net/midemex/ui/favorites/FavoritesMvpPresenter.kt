package net.midemex.ui.favorites

import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface FavoritesMvpPresenter<V : FavoritesMvpView> : MvpPresenter<V> {

    fun getFavorites(activity: FavoritesActivity)

}
