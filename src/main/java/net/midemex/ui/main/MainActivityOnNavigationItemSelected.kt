/*
 * Maps the chosen navigation drawer item to a MainActivity action when it runs. Most items call
 * one activity method directly, and an id that is not listed does nothing. Only nav_login and
 * nav_exit end the session, in different ways.
 */
package net.midemex.ui.main

import android.view.MenuItem

import net.midemex.R

import org.jetbrains.anko.doAsync

class MainActivityOnNavigationItemSelected(private val activity: MainActivity, private val item: MenuItem) : Runnable {
    override fun run() {
        when (item.itemId) {
            R.id.nav_payments -> activity.showPaymentMethods()
            R.id.nav_completed -> activity.showCompletedRides()
            R.id.nav_favorite -> activity.showFavorites()
            R.id.nav_ateste -> activity.showAttest()
            // Logging out and opening the login screen run on a background thread through doAsync.
            // The logout comes first, so the login screen opens with the user already logged out.
            R.id.nav_login -> {
                activity.doAsync() {
                    activity.dataManager.setLoggedOut()
                    activity.openLoginActivity()
                }
            }
            R.id.nav_authorization -> activity.showAuthorizations()
            R.id.nav_autorization -> activity.showPreAut()
            R.id.nav_terms -> activity.showTerms()
            R.id.nav_central_phone -> activity.callCentralPhone()
            R.id.nav_suggestion -> activity.sendSuggestion()
            R.id.nav_accredited -> activity.showNetwork()
            R.id.nav_messages -> activity.showMessages()
            R.id.nav_finalization -> activity.showNotFinalized()
            // Logout here goes through userService, which gets the data manager and menu helper,
            // rather than calling setLoggedOut directly.
            R.id.nav_exit -> activity.userService.logout(activity.dataManager, activity.menuHelper)
            R.id.nav_share -> activity.openShare()
            R.id.nav_rides -> activity.showRides()
            R.id.nav_schedule -> activity.showScheduledRides()
        }
    }
}
