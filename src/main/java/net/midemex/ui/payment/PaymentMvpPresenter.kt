package net.midemex.ui.payment

import net.midemex.ui.base.MvpPresenter

/**
 * What the screen asks of its presenter.
 */
interface PaymentMvpPresenter<V : PaymentMvpView> : MvpPresenter<V> {

    fun getPayments(activity: PaymentActivity)

}
