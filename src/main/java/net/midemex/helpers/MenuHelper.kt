package net.midemex.helpers

import android.view.View
import android.widget.LinearLayout
import com.google.android.material.navigation.NavigationView
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.ui.main.MainActivity

/*
  ==========================================
  Menus da tela principal (gaveta e barra)
  ==========================================
 */

/**
 * The drawer (nav_view) has no menu of its own: this fills it from activity_main_drawer and shows
 * the groups of the current state: the ride in progress (step "4"), signed in or signed out, and
 * the common items.
 */
class MenuHelper(private val dataManager: DataManager, private val activity: MainActivity) {

    private val navView: NavigationView
        get() = activity.findViewById(R.id.nav_view)

    fun checkMenuLayout() {
        val menu = navView.menu
        if (menu.size() == 0) navView.inflateMenu(R.menu.activity_main_drawer)

        val logged = dataManager.loggedInMode == true
        menu.setGroupVisible(R.id.group_ride, activity.currentStep == "4")
        menu.setGroupVisible(R.id.group_logged, logged)
        menu.setGroupVisible(R.id.group_logged_out, !logged)
        menu.setGroupVisible(R.id.group_common, true)
        menu.setGroupVisible(R.id.group_logout, logged)

        val header = navView.getHeaderView(0)
        header?.findViewById<LinearLayout>(R.id.bloc_info_perfil)?.visibility = if (logged) View.VISIBLE else View.GONE
        if (logged) getLoggedMenu() else header?.findViewById<LinearLayout>(R.id.bloc_auth)?.visibility = View.GONE
    }

    /**
     * The items of a signed-in user that depend on the account: the authorizations (corporate
     * users with authorizations) and the cards (when the app takes cards).
     */
    fun getLoggedMenu() {
        if (dataManager.loggedInMode != true) return
        val app = activity.application as MvpApp
        val showAuthorizations = app.attendanceService.showAuthorizationsMenu
        val menu = navView.menu
        menu.findItem(R.id.authorizations)?.isVisible = showAuthorizations
        menu.findItem(R.id.cards)?.isVisible = app.configService.getConfigThreshold("active_card")
        navView.getHeaderView(0)?.findViewById<LinearLayout>(R.id.bloc_auth)?.visibility =
                if (showAuthorizations) View.VISIBLE else View.GONE
    }

    // After a ride request: the drawer and the toolbar menu are built again
    fun updateMenus() {
        checkMenuLayout()
        activity.invalidateOptionsMenu()
    }

    // The toolbar menu of the map screen
    fun getMenuChoose(): Int = R.menu.menu_main
}
