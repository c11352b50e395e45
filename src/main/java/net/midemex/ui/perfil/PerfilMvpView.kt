package net.midemex.ui.perfil

import net.midemex.ui.base.MvpView

/**
 * The presenter makes no callbacks on this screen; the type ties the two together.
 */
interface PerfilMvpView : MvpView
