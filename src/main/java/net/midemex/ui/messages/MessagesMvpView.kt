package net.midemex.ui.messages

import net.midemex.ui.base.MvpView

/**
 * The presenter makes no callbacks on this screen; the type ties the two together.
 */
interface MessagesMvpView : MvpView
