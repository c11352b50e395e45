/*
 * Adds nothing to BasePresenter; the activity creates it and attaches itself as view.
 */
package net.midemex.ui.addFavoriteEdit

import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter

class AddFavoritePresenter<V : AddFavoriteMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager), AddFavoriteMvpPresenter<V> {


}
