package net.midemex.ui.base

import net.midemex.data.DataManager

open class BasePresenter<V : MvpView>(dataManager: DataManager) : MvpPresenter<V> {

    var dataManager = dataManager
        internal set
    var //Get the View to use this at the Activity
    /**
     * Set only through onAttach, and null until a view is attached.
     */
    mvpView: V? = null
        private set

    override fun onAttach(mvpView: V) {
        this.mvpView = mvpView
    }

}
