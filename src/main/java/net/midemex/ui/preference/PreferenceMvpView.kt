package net.midemex.ui.preference

import net.midemex.ui.base.MvpView

/**
 * The presenter makes no callbacks on this screen; the type ties the two together.
 */
interface PreferenceMvpView : MvpView
