/*
 * Shows the payment-method list and returns the chosen method to the screen that opened it.
 * onCreate builds a PaymentPresenter on the app's DataManager, attaches this activity as its view
 * and asks it to load payments. The presenter fills the RecyclerView and handles taps. This
 * activity only handles the up button and the result of the credit card screen that the presenter
 * opens.
 */
package net.midemex.ui.payment

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.service.AttendanceService
import net.midemex.util.Constants
import net.midemex.util.Utils

class PaymentActivity : AppCompatActivity(), PaymentMvpView {

    private lateinit var mPaymentPresenter: PaymentPresenter<PaymentMvpView>
    private lateinit var dataManager: DataManager
    lateinit var attendanceService: AttendanceService
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycleview)
        Utils.setLightStatusBar(window)
        dataManager = (application as MvpApp).dataManager
        mPaymentPresenter = PaymentPresenter(dataManager)
        // The presenter is attached here, before getPayments runs at the end of onCreate.
        mPaymentPresenter.onAttach(this)
        attendanceService = (application as MvpApp).attendanceService
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.setHomeButtonEnabled(true);
        getPayments()
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }
    /**
     * The presenter loads the list itself and keeps this activity so it can later find the
     * RecyclerView, set the result and finish.
     */
    private fun getPayments() {
        mPaymentPresenter.getPayments(this)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result of the credit card screen opened by the presenter
        if (requestCode == Constants.REQUEST_PAYMENT_CODE) {
            if (resultCode == Constants.RESULT_PAYMENT_CODE) {
                // Before opening the card screen, the presenter stores the tapped method in
                // selectedPayment. That method is made the shared selection only when the card
                // screen returns RESULT_PAYMENT_CODE. Any other result leaves this list open.
                attendanceService.selectedPayment = mPaymentPresenter.selectedPayment
                setResult(Constants.RESULT_PAYMENT_CODE, Intent())
                finish()
            }

        }
    }

}
