package net.midemex.ui.classificators

import net.midemex.ui.base.MvpPresenter

/**
 * The screen asks nothing beyond onAttach of its presenter.
 */
interface ClassificatorsMvpPresenter<V : ClassificatorsMvpView> : MvpPresenter<V>
