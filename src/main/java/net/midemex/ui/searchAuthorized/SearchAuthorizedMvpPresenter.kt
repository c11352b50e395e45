package net.midemex.ui.searchAuthorized

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface SearchAuthorizedMvpPresenter<V : SearchAuthorizedMvpView> : MvpPresenter<V> {

    fun getSearchAuthorizeds(activity: Activity, searchText: String, currentPage: Int, index: Int)

}
