package net.midemex.ui.searchAut

import net.midemex.ui.base.MvpView

/**
 * The presenter makes no callbacks on this screen; the type ties the two together.
 */
interface SearchAutMvpView : MvpView
