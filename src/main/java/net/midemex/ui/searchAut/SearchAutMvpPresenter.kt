package net.midemex.ui.searchAut

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface SearchAutMvpPresenter<V : SearchAutMvpView> : MvpPresenter<V> {

    fun getSearchAuts(activity: Activity, searchText: String, currentPage: Int, index: Int)

}
