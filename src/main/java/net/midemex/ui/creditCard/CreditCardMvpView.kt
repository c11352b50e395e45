package net.midemex.ui.creditCard

import net.midemex.ui.base.MvpView

/**
 * The presenter makes no callbacks on this screen; the type ties the two together.
 */
interface CreditCardMvpView : MvpView
