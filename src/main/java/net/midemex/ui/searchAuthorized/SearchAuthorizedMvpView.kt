package net.midemex.ui.searchAuthorized

import net.midemex.ui.base.MvpView

/**
 * The presenter makes no callbacks on this screen; the type ties the two together.
 */
interface SearchAuthorizedMvpView : MvpView
