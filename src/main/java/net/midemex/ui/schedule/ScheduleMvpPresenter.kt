package net.midemex.ui.schedule

import net.midemex.ui.base.MvpPresenter

/**
 * The screen asks nothing beyond onAttach of its presenter.
 */
interface ScheduleMvpPresenter<V : ScheduleMvpView> : MvpPresenter<V>
