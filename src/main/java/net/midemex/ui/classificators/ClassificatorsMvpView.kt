package net.midemex.ui.classificators

import net.midemex.ui.base.MvpView

/**
 * The presenter makes no callbacks on this screen; the type ties the two together.
 */
interface ClassificatorsMvpView : MvpView
