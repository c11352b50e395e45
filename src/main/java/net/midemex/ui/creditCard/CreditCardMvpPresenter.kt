package net.midemex.ui.creditCard

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface CreditCardMvpPresenter<V : CreditCardMvpView> : MvpPresenter<V> {

    fun getCreditCard(activity: Activity)

}
