package net.midemex.helpers

import android.app.Activity
import net.midemex.MvpApp
import net.midemex.data.DataManager
import net.midemex.model.LoginModel

/**
 * Actions on the signed-in user that the screens share.
 */
class UserHelper(private val activity: Activity, private val dataManager: DataManager) {

    /**
     * Logs the user out on this device: the stored login and login form are dropped, so the next
     * start neither revalidates them nor reconnects the chat with them, and the account menus go.
     */
    fun deslogarUsuario() {
        dataManager.setLoggedOut()
        dataManager.setDataLogin(LoginModel())
        dataManager.setDataFormLogin(null)
        val attendanceService = (activity.application as MvpApp).attendanceService
        attendanceService.showAuthorizationsMenu = false
        attendanceService.showCreditCardMenu = false
    }
}
