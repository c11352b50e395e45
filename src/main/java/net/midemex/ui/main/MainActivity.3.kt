package net.midemex.ui.main

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import javax.inject.Inject
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.fragments.RatingBottomSheetFragment
import net.midemex.helpers.BadgeDrawerArrowDrawable
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.helpers.MapHelper
import net.midemex.helpers.MenuHelper
import net.midemex.helpers.UserHelper
import net.midemex.model.AddressModel
import net.midemex.model.ReturnModel
import net.midemex.model.RidesModel
import net.midemex.service.AttendanceService
import net.midemex.service.ConfigService
import net.midemex.service.SolicitationService
import net.midemex.service.UserService
import net.midemex.ui.addressEdit.AddressEditActivity
import net.midemex.ui.addressList.AddressListActivity
import net.midemex.ui.addressNew.AddressNew
import net.midemex.ui.cancel.CancelActivity
import net.midemex.ui.chat.ChatActivity
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.payment.PaymentActivity
import net.midemex.ui.perfil.PerfilActivity
import net.midemex.ui.preference.PreferenceActivity
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.ui.rideList.RideListActivity
import net.midemex.ui.schedule.ScheduleActivity
import net.midemex.ui.updateScreen.UpdateScreenActivity
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MainActivity : AppCompatActivity(), OnMapReadyCallback, MainMvpView, NavigationView.OnNavigationItemSelectedListener, ConnectivityReceiver.ConnectivityReceiverListener {

    internal lateinit var dataManager: DataManager
    @Inject internal lateinit var userService: UserService
    @Inject internal lateinit var configService: ConfigService
    @Inject internal lateinit var attendanceService: AttendanceService
    private lateinit var solicitationService: SolicitationService

    private val mHandler = Handler()
    lateinit var menuHelper: MenuHelper
    lateinit var mapHelper: MapHelper
    private var currentStep: String? = null

    private var snackBar: Snackbar? = null

    /*BADGE*/
    private lateinit var badgeDrawable: BadgeDrawerArrowDrawable

    fun openRatingBottomSheet(verify: Boolean) {
        // With verify set during step "3", a ride whose cdStatus is 1 shows a wait dialog and no
        // rating sheet opens.
        if (verify && currentStep == "3") {
            if (solicitationService.rideInfo.cdStatus == 1){
                Utils.showBasicDialog(this, resources.getString(R.string.attention), resources.getString(R.string.wait_driver), {})
                return
            }
        }
        // Closing the sheet refreshes the menu and always drops back to step "1".
        val fragment = RatingBottomSheetFragment(this, solicitationService.currentIdRide.toInt(), null) {
            menuHelper.checkMenuLayout()
            setupStep("1")
        }
        fragment.show(supportFragmentManager, fragment.tag)
    }

    private fun openUpdateScreen(){
        val intent = Intent(this, UpdateScreenActivity::class.java)
        startActivity(intent)
    }

    //Snackbar
    private fun showNetworkMessage(isConnected: Boolean) {
        if (!isConnected) {
            // The snackbar is created with LENGTH_LONG and then made indefinite, so it stays until
            // a reconnect dismisses it.
            snackBar = Snackbar.make(findViewById(R.id.main_layout), resources.getString(R.string.you_are_offline), Snackbar.LENGTH_LONG)
            snackBar?.duration = Snackbar.LENGTH_INDEFINITE
            snackBar?.view?.setBackgroundColor(ContextCompat.getColor(this, R.color.red))
            snackBar?.show()
        } else {
            snackBar?.dismiss()
            // Regaining the network also reconnects XMPP.
            userService.reConnectXmpp(this)
        }
    }

    private fun checkUserIsLoggedIn(showAuthorizations: Boolean = true){
        // The !! throws if loggedInMode is null.
        if (dataManager.loggedInMode!!) {
            //Check if user is logged in
            doAsync {
                val res = dataManager.getUserData(null)
                var returned: ReturnModel
                // Only checkUserLogged is guarded; a failure there becomes a failed result with
                // message "ERROR" instead of crashing the background task.
                try {
                    returned = dataManager.checkUserLogged(res)
                } catch (e: Exception) {
                    returned = ReturnModel()
                    returned.success = false
                    returned.message = "ERROR"
                    e.printStackTrace()
                }

                uiThread {
                    // A failed check logs the user out only while userService reports no
                    // connection. reconnectXmpp runs whatever the outcome.
                    if (returned.success!!) {
                        if (showAuthorizations){
                            checkAuthorizations(res)
                        }
                    //Logout user
                    } else if (!userService.isConnected) {
                        userService.removeUpdateLogin()
                        dataManager.setLoggedInMode(false)
                        menuHelper.checkMenuLayout()
                        openLoginActivity()
                    }
                    reconnectXmpp()
                }
            }
        } else {
            // Start screen defaults to "1"; a missing or empty config keeps it. Only "2" forces
            // the login screen, opened with canGoBack false.
            var openFirst = "1"

            val config = configService.getConfigWithName("tipo_tela_inicial")
            openFirst = if(config != null && config != "") config else openFirst
            if (openFirst == "2"){
                openLoginActivity(false)
            }

            // A guest gets a random 15-character XMPP user with an empty password.
            val xmppUser = Utils.randonString(15)
            userService.connectXmpp(this, xmppUser, "")
        }
    }

    internal fun checkAuthorizations(returned: ReturnModel) {
        when {
            // Only a successful result with extra "showAuthorizations" opens the authorizations
            // screen; a failed result leaves the menu untouched. The menu flag is set only when
            // dataList has entries.
            returned.success && returned.extra == "showAuthorizations" -> {
                if (returned.dataList.isNotEmpty()) {
                    attendanceService.setShowAuthorizationsMenu(true)
                }
                menuHelper.checkMenuLayout()
                showAuthorizations()
            }
            returned.success -> {
                if (returned.dataList.isNotEmpty()) {
                    attendanceService.setShowAuthorizationsMenu(true)
                }
                menuHelper.checkMenuLayout()
            }
        }
    }

    fun setMenuBadge(count: String){
        // count must be numeric or toInt throws. For example "150" shows "99+" and "7" shows "7".
        val strCount = if(count.toInt() > 99) "99+" else count
        badgeDrawable.setText(strCount)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mapHelper.onMapReady(googleMap)
    }

    override fun onBackPressed() {
        when {
            // Steps "2" and "3" are checked before the drawer, so back in those steps resets to
            // step "1" even while the drawer is open.
            currentStep == "2" -> {
                setupStep("1")
            }
            currentStep == "3" -> {
                setupStep("1")
            }
            findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START) -> {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    // Create Top Menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Log.d("onCreateOptionsMenu", "onCreateOptionsMenu")

        val inflater = menuInflater
        // The menu resource is chosen by menuHelper every time the options menu is built.
        inflater.inflate(menuHelper.getMenuChoose(), menu)
        return true
    }

    // Menu Click
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // Handle navigation view item clicks here.
        val r = Runnable {
            //Menu Drivers
            if(currentStep == "4") {
                when (item.itemId) {
                    R.id.cancel_ride -> {//Menu option Cancel
                        checkCancel()
                    }
                    R.id.ride_info -> {//Menu option Info
                        openInfo()
                    }
                    R.id.call_driver -> {//Menu option Call
                        openCall()
                    }
                    R.id.menu_chat -> {///Menu option Chat
                        openChat()
                    }
                    R.id.update_driver -> {//Menu option Update
                        prepareData()
                    }
                    R.id.call_central -> {//Menu option Call Central
                        callCentralPhone()
                    }
                }
            //Menu Logged
            } else {
                when (item.itemId) {
                    R.id.my_data -> {
                        openPersonalInf()
                    }
                    R.id.address_list -> {//Menu option Address List
                        val intent = Intent(this, AddressListActivity::class.java)
                        startActivityForResult(intent, REQUEST_CODE_ADDRESS_LIST)
                    }
                    R.id.cards -> {//Menu option Cards
                        // The cards item does nothing unless the "active_card" threshold config is
                        // on.
                        if (configService.getConfigThreshold("active_card")){
                            openPayments()
                        }
                    }
                    R.id.login -> {//Menu option Login
                        openLoginActivity()
                    }
                    R.id.rides_itens -> {//Menu option my Rides
                        val intent = Intent(this, RideListActivity::class.java)
                        startActivityForResult(intent, REQUEST_CODE_RIDE_LIST)
                    }
                    R.id.rides_scheduled -> {
                        openSchedule()
                    }
                    R.id.logout -> {//Menu option Logout
                        // After logout a fresh MainActivity is started and this one is finished,
                        // so the screen is rebuilt in logged-out mode.
                        UserHelper(this, dataManager).deslogarUsuario()

                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    }
                    R.id.sugestion -> {//Menu option Suggestion
                        sendSuggestion()
                    }
                    R.id.rate_app -> {//Menu option Rate App
                        Utils.openGooglePlayUrl(this)
                    }
                    R.id.terms -> {//Menu option Terms of Use
                        showTerms()
                    }
                    R.id.share -> {
                        openShare()
                    }
                    R.id.authorizations -> {
                        // The authorizations screen needs API 23 or higher; older devices get an
                        // unsupported-device dialog.
                        if(Build.VERSION.SDK_INT > 22){
                            showAuthorizations()
                        } else {
                            AlertDialog.Builder(this)
                                    .setTitle(resources.getString(R.string.unsupported_device))
                                    .setMessage(resources.getString(R.string.unsupported_device_message))
                                    .setCancelable(true)
                                    .create().show()

                        }
                    }
                    R.id.call_central -> {//Menu option Call Central
                        callCentralPhone()
                    }
                    R.id.preferences -> {
                        showPreferences()
                    }
                }
            }
        }
        // The chosen action runs 200 ms later, after the drawer has already been told to close
        // below, so a new screen never opens over a drawer that has not started closing. The
        // runnable captures item, so the id is read when it runs.
        mHandler.postDelayed(r, 200)

        // Close Menu
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    private fun toggleDriverOffline(){
        // The tag holds "0" or "1" for the collapsed or expanded text. Any other tag, null
        // included, takes the else branch and resets to "0".
        if(findViewById<ImageView>(R.id.imageDriverOffline).tag == "0"){
            findViewById<ImageView>(R.id.imageDriverOffline).setImageResource(R.drawable.ic_expand_less_black_24dp)
            findViewById<ImageView>(R.id.imageDriverOffline).tag = "1"
            findViewById<TextView>(R.id.textDriverOffline).text = resources.getString(R.string.no_driver_sinal_text)
        }else {
            findViewById<ImageView>(R.id.imageDriverOffline).setImageResource(R.drawable.ic_expand_more_black_24dp)
            findViewById<ImageView>(R.id.imageDriverOffline).tag = "0"
            findViewById<TextView>(R.id.textDriverOffline).text = resources.getString(R.string.no_driver_sinal)
        }
    }

    fun callCentralPhone(){
        var numero = configService.getConfigWithName("numero_telefonico")
        numero = if(numero != null && numero != "") numero else null

        val intent = Intent(
                Intent.ACTION_DIAL,
                Uri.parse("tel: $numero"))
        startActivity(intent)
    }

    //SEND SUGGESTION
    internal fun sendSuggestion(){
        var emailSugestao: String? = configService.getConfigWithName("email_sugestao_radio")
        // An empty or missing config becomes null, so no cc parameter is added.
        emailSugestao = if(emailSugestao != null && emailSugestao != "") emailSugestao else null

        val intent = Intent(Intent.ACTION_SENDTO)
        var data = "mailto:" + Uri.encode("feedback@company.example") +
                "?subject=" + Uri.encode("Sample Cab - " + resources.getString(R.string.suggestion))
        data = if(emailSugestao != null) "$data&cc=$emailSugestao" else data
        intent.data = Uri.parse(data)
        startActivity(Intent.createChooser(intent, resources.getString(R.string.choose_client)))
    }

    internal fun openShare(){
        var share = configService.getConfigWithName("texto_compartilhar")
        // Missing values become empty strings. The shared text is the link, a space, then the
        // text.
        share = if(share != null && share != "") share else ""
        var link = configService.getConfigWithName("link_compartilhar")
        link = if(link != null && link != "") link else ""

        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, "$link $share")
            type = "text/plain"
        }
        startActivity(Intent.createChooser(sendIntent, "Send to"))
    }

    internal fun showTerms(){
        var termos = configService.getConfigWithName("link_termos_de_uso")
        termos = if(termos != null && termos != "") termos else ""
        val castItem =  Intent(Intent.ACTION_VIEW)
        castItem.data = Uri.parse(termos)
        startActivity(castItem)
    }

    //CANCEL
    private fun checkCancel(){
        var msgCancel = resources.getString(R.string.cancel_ride_ask)
        // The server confirmation text replaces the default only when it is non-null and
        // non-empty.
        if (solicitationService.rideInfo.dsMsgConfirmaCancelamento != null){
            msgCancel = if (solicitationService.rideInfo.dsMsgConfirmaCancelamento != "") solicitationService.rideInfo.dsMsgConfirmaCancelamento else msgCancel
        }

        Utils.showConfirmDialog(this, resources.getString(R.string.cancel_ride), msgCancel, { openCancel() }, {})
    }

    private fun openLoginActivity(canGoBack: Boolean? = true){
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("canGoBack", canGoBack)
        // Request code 2 is also used by openChat, so a result with code 2 can come from either
        // screen.
        startActivityForResult(intent, 2)
    }

    fun openAddressModal(addressObject: AddressModel){
        val intent = Intent(this, AddressNew::class.java)
        intent.putExtra("type", addressObject.type)
        // Both address screens use request code 4 and receive only the address type.
        startActivityForResult(intent, 4)
    }

    fun openAddressEditModal(addressObject: AddressModel){
        val intent = Intent(this, AddressEditActivity::class.java)
        intent.putExtra("type", addressObject.type)
        startActivityForResult(intent, 4)
    }

    private fun openPayments(){
        val intent = Intent(this, PaymentActivity::class.java)
        startActivityForResult(intent, 10)
    }

    private fun showPreferences(){
        val intent = Intent(this, PreferenceActivity::class.java)
        startActivityForResult(intent, 6)
    }

    private fun openSchedule(){
        val intent = Intent(this, ScheduleActivity::class.java)
        startActivityForResult(intent, 8)
    }

    //OPEN INFO
    private fun openInfo(){
        val rideModel = RidesModel()
        rideModel.cdCorrida = solicitationService.currentIdRide.toInt()

        val intent = Intent(this, RideDetailsActivity::class.java)
        // Only cdCorrida is set on the serialized model. canRating false keeps rating off in the
        // details screen.
        intent.putExtra("ride", Gson().toJson(rideModel))
        intent.putExtra("canRating", false)
        startActivityForResult(intent, 16)
    }

    //OPEN CHAT
    private fun openChat(){
        val id = solicitationService.currentIdRide.toInt()
        val intent = Intent(this, ChatActivity::class.java)
        intent.putExtra("idRide", id)
        startActivityForResult(intent, 2)
    }

    //OPEN PERSONAL INFORMATION
    private fun openPersonalInf(){
        val intent = Intent(this, PerfilActivity::class.java)
        startActivityForResult(intent, 24)
    }


    //CALL
    private fun openCall(){
        // The call starts here only when CALL_PHONE is already granted; 1112 is the request code
        // handed to Utils.
        if (Utils.isPermissionGranted(this, Manifest.permission.CALL_PHONE, 1112)){
            startCall()
        }
    }

    private fun startCall(){
        try {
            // A SecurityException is swallowed, so a refused call does nothing and shows no
            // message.
            val phone = solicitationService.rideInfo.nrTelefone
            startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel: $phone")))
        } catch (e: SecurityException) {}
    }

    //CANCEL
    private fun openCancel(){
        val id = solicitationService.currentIdRide.toInt()
        val intent = Intent(this, CancelActivity::class.java)
        intent.putExtra("idRide", id)
        startActivityForResult(intent, 34)
    }
}
