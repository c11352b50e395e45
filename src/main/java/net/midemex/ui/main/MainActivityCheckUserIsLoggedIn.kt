/*
 * Runs the background checks for MainActivity after login, as a function that takes an Anko async
 * context. It verifies the stored login data and registers the push id. It fetches authorizations
 * only for non-anonymous users when showAuthorizations is set. It then loads payment methods to
 * decide on the credit card menu, and finally requests the app token.
 */
package net.midemex.ui.main

import android.app.Activity
import android.util.Log

import net.midemex.model.PaymentMethod
import net.midemex.service.CreditCardService

import org.jetbrains.anko.AnkoAsyncContext

class MainActivityCheckUserIsLoggedIn(private  val activity: MainActivity, private val self: Activity, private val showAuthorizations: Boolean) : (AnkoAsyncContext<MainActivity>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<MainActivity>) {
        activity.userService.verifyLoginData(self, activity.menuHelper)

        val data = activity.dataManager.getDataLoginModel()
        activity.userService.checkPushId(data.id)
        // Anonymous logins and a false flag both skip the authorization request entirely.
        if (data.tipoLogin != "anonimo" && showAuthorizations) {
            activity.userService.getAuthorizations(0, data, false) {
                activity.checkAuthorizations(it)
            }
        }
        activity.attendanceService.getPayments(self) { returned ->
            if (returned.success) {
                // payment method 9 enables the credit card menu
                for (payment in returned.dataList) {
                    if ((payment as PaymentMethod).cdFormaPagamento == 9) {
                        activity.attendanceService.showCreditCardMenu = true
                    }
                }
            }
        }

        val creditCardService = CreditCardService(activity.dataManager, activity.configService)
        // An exception from getTokenAPP is only logged at debug level, so it does not escape the
        // async block.
        try {
            creditCardService.getTokenAPP()
        } catch(e: Exception) {
            Log.d("TAG_DEBUG", "tipoLogin " + e)
        }

    }
}
