/*
 * Loads payment methods through AttendanceService, groups them into sections for a RecyclerView
 * and turns a tap into a selection. getPayments keeps the activity and passes setPayments as the
 * callback. setPayments groups the methods by group description and sorts each group into an
 * in-app or in-taxi list by its first item's type. It puts a header row before each list that is
 * not empty and binds a PaymentAdapter whose click callback is selectPayment. selectPayment may
 * select the method at once, check the user's first credit card first, or open CreditCardActivity.
 */
package net.midemex.ui.payment

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.PaymentAdapter
import net.midemex.data.DataManager
import net.midemex.model.CreditCardModel
import net.midemex.model.PaymentMethod
import net.midemex.model.PaymentModel
import net.midemex.model.ReturnModel
import net.midemex.service.AttendanceService
import net.midemex.service.ConfigService
import net.midemex.service.CreditCardService
import net.midemex.ui.base.BasePresenter
import net.midemex.ui.creditCard.CreditCardActivity
import net.midemex.util.Constants
import net.midemex.util.Utils

class PaymentPresenter<V : PaymentMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager), PaymentMvpPresenter<V> {

    /**
     * getPayments replaces this value, and setPayments and selectPayment read resources, views and
     * results from it. So getPayments must run before either of them.
     */
    internal var mActivity: Activity = PaymentActivity()
    /**
     * These two lists collect the group rows shown under the in-app header and under the in-taxi
     * header.
     */
    private val myListAPP = ArrayList<PaymentModel>()
    private val myListTaxi = ArrayList<PaymentModel>()
    /**
     * Holds the method that is waiting on CreditCardActivity. PaymentActivity.onActivityResult
     * reads it.
     */
    var selectedPayment: PaymentMethod = PaymentMethod()

    lateinit var configService: ConfigService
    lateinit var creditCardService: CreditCardService
    lateinit var attendanceService: AttendanceService
    override fun getPayments(activity: PaymentActivity) {
        mActivity = activity
        attendanceService = (activity.application as MvpApp).attendanceService
        attendanceService.getPayments(activity, ::setPayments)
    }

    private fun setPayments(returned: ReturnModel) {
        if(returned.success) {
            if(returned.dataList.size > 0) {
                // This empty list is never filled here. It is passed as the child list of every
                // row and header model.
                val listTaxi = ArrayList<PaymentModel>()
                // Group the payment methods by their group description (or own description)
                val paymentMap = LinkedHashMap<String, MutableList<PaymentMethod>>()
                for (data in returned.dataList) {
                    val item = data as PaymentMethod

                    val descriptionGroup = if (item.dsFormaPagamentoGrupo.isEmpty()) {
                        item.dsFormaPagamento
                    } else {
                        item.dsFormaPagamentoGrupo
                    }

                    // A method counts as a child only when it has a group and its code is not 9,
                    // so a grouped method with code 9 stays a top-level row.
                    item.isChild = if(item.dsFormaPagamentoGrupo.isEmpty()) {
                        false
                    } else {
                        !(item.cdFormaPagamento == 9)
                    }

                    paymentMap.getOrPut(descriptionGroup) { arrayListOf() }.add(item)
                }
                for (mapEntry in paymentMap.entries) {
                    val agencyName = mapEntry.key
                    val childList = mapEntry.value
                    var groupItems = ArrayList<PaymentModel>()
                    var index = 0;
                    // Each method becomes one PaymentModel. index always points at the model that
                    // was just added.
                    childList.forEach {

                            groupItems.add(PaymentModel("", listTaxi))
                            groupItems[index].method = it
                            groupItems[index].hasChild = it.isChild
                            groupItems[index].type = it.dsTipoFormaPagamento
                            index++;
                        }
                    // getOrPut creates a list only when it adds an item to it, so every group has
                    // at least one item. The group's section is chosen by comparing its first
                    // item's type with the localized pay_on_app string. Any other type goes to the
                    // taxi section.
                    if(groupItems[0].type == mActivity.resources.getString(R.string.pay_on_app)){
                        myListAPP.add(PaymentModel(agencyName, groupItems))
                    }else{
                        myListTaxi.add(PaymentModel(agencyName, groupItems))
                    }

                }
                val paymentList = ArrayList<PaymentModel>()
                // For example, two app groups and one taxi group give five rows: a header, app1,
                // app2, a header, taxi1.
                if(myListAPP.size > 0){

                    var header = PaymentModel(mActivity.resources.getString(R.string.pay_on_app), listTaxi)
                    header.isHeader = true
                    paymentList.add(header)
                    paymentList.addAll(myListAPP)
                }
                if(myListTaxi.size > 0){

                    var header = PaymentModel(mActivity.resources.getString(R.string.pay_on_taxi), listTaxi)
                    header.isHeader = true
                    paymentList.add(header)
                    paymentList.addAll(myListTaxi)
                }

                // selectPayment is the adapter's click callback and receives the tapped
                // PaymentMethod.
                val adapter: PaymentAdapter = PaymentAdapter(mActivity, paymentList, ::selectPayment)
                val recyclerView = mActivity.findViewById(R.id.list_recyclerview) as RecyclerView
                recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
                recyclerView.adapter = adapter
            }
        }
    }

    private fun selectPayment(payment: PaymentMethod) {
        // There are three paths. Code 9 with stCartaoCreditoAPP other than "1" opens
        // CreditCardActivity. Code 9 with "1" checks the first card first. Any other code is
        // selected at once.
        if (!(payment.cdFormaPagamento == 9 && payment.stCartaoCreditoAPP != "1")) {
            if (payment.cdFormaPagamento == 9 && payment.stCartaoCreditoAPP == "1") {
                creditCardService = (mActivity.application as MvpApp).creditCardService
                creditCardService.listCards(mActivity) { returned: ReturnModel ->
                    if (returned.success) {
                        // Only the first card in the returned list is checked.
                        val card = returned.dataList[0] as CreditCardModel
                        // Status 27 asks for a charge value in a dialog and confirms the card with
                        // it before selecting the method. Status 24 selects the method at once.
                        // Any other status, or a cancelled dialog, leaves the screen open with
                        // nothing selected.
                        if (card.cdStatus == 27) {
                            configService = (mActivity.application as MvpApp).configService
                            // When the moeda_padrao setting is missing, the dialog shows "R$"
                            // instead.
                            var currency = configService.getConfigWithName("moeda_padrao")
                            if (currency == null)
                                currency = "R$"
                            Utils.showDollarAuthDialog(
                                mActivity,
                                currency
                            ) { ok: Boolean, chargeValue: String ->
                                if (ok) {
                                    creditCardService.confirmCard(
                                        mActivity,
                                        card.cdPessoaCartaoCredito,
                                        chargeValue
                                    ) {
                                        // If the confirmation fails, the server message is shown
                                        // as a Toast and the list stays open.
                                        if (it.success) {
                                            attendanceService.selectedPayment = payment
                                            val intent = Intent()
                                            mActivity.setResult(Constants.RESULT_PAYMENT_CODE, intent)
                                            mActivity.finish()
                                        } else {
                                            Toast.makeText(mActivity, it.message, Toast.LENGTH_LONG)
                                                .show()
                                        }
                                    }

                                }
                            }
                        } else if (card.cdStatus == 24) {
                            attendanceService.selectedPayment = payment
                            val intent = Intent()
                            mActivity.setResult(Constants.RESULT_PAYMENT_CODE, intent)
                            mActivity.finish()
                        }
                    }
                }
            } else {
                // Selecting a method means storing it on the shared AttendanceService, returning
                // RESULT_PAYMENT_CODE and closing the list.
                attendanceService.selectedPayment = payment
                val intent = Intent()
                mActivity.setResult(Constants.RESULT_PAYMENT_CODE, intent)
                mActivity.finish()
            }
        } else {
            // The method is kept in selectedPayment, and the result comes back to PaymentActivity
            // under REQUEST_PAYMENT_CODE.
            val intent = Intent(mActivity, CreditCardActivity::class.java)
            intent.putExtra("type", "payment")
            selectedPayment = payment
            mActivity.startActivityForResult(intent, Constants.REQUEST_PAYMENT_CODE)
        }
    }
}
