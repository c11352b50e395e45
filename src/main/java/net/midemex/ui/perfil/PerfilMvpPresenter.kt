package net.midemex.ui.perfil

import net.midemex.ui.base.MvpPresenter

/**
 * The screen asks nothing beyond onAttach of its presenter.
 */
interface PerfilMvpPresenter<V : PerfilMvpView> : MvpPresenter<V>
