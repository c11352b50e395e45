package net.midemex.ui.base

/**
 * The view is handed over after the presenter is built, because the Activity that is the view
 * builds its presenter in onCreate.
 */
interface MvpPresenter<V : MvpView> {

    fun onAttach(mvpView: V)

}
