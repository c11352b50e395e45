/*
 * Presenter for the credit card screen; it only stores the Activity passed to getCreditCard, which
 * replaces one built directly at construction.
 */
package net.midemex.ui.creditCard

import android.app.Activity

import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter

/**
 * Implementar funcoes interface do contexto
 */
class CreditCardPresenter<V: CreditCardMvpView>(dataManager: DataManager): BasePresenter<V>(dataManager), CreditCardMvpPresenter<V> {

    private var mActivity: Activity = CreditCardActivity()

    override fun getCreditCard(activity: Activity) {
        this.mActivity = activity
    }
}
