/*
 * Runs the passenger's main screen as steps kept in currentStep: "1" picks the pickup on the map,
 * "2" gathers category, payment, preferences and schedule, "3" follows a ride, and the drawer
 * shows driver actions when the step reads "4". startRideRequest walks a chain of checks and stops
 * at the first one that needs input. Several of the dialogs and screen results it opens clear a
 * verify flag and call it again, until setSolicitationData sends the SolicitationModel. Receivers,
 * XMPP and push messages come back through updateMarker, newChatMessage, receivedMessage and
 * activitiesXML. Layouts and lookups go through MainPresenter, and ride, payment and config state
 * sits in services held by the application object.
 */
package net.midemex.ui.main

import android.Manifest
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.maps.android.SphericalUtil
import com.stanfy.gsonxml.GsonXml
import com.stanfy.gsonxml.GsonXmlBuilder
import com.stanfy.gsonxml.XmlParserCreator
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import javax.inject.Inject
import kotlin.math.sqrt
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.fragments.RatingBottomSheetFragment
import net.midemex.helpers.BadgeDrawerArrowDrawable
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.helpers.MapHelper
import net.midemex.helpers.MenuHelper
import net.midemex.helpers.ProgressDialog
import net.midemex.helpers.UserHelper
import net.midemex.model.AddressModel
import net.midemex.model.AutorizationsModel
import net.midemex.model.CarMarkerModel
import net.midemex.model.ChatModel
import net.midemex.model.EstimatedRate
import net.midemex.model.GenericModel
import net.midemex.model.PreferenceModel
import net.midemex.model.PushMapper
import net.midemex.model.ReturnModel
import net.midemex.model.RidesModel
import net.midemex.model.SolicitationModel
import net.midemex.model.XmppMapper
import net.midemex.model.XmppMsgMapper
import net.midemex.receiver.LocationReceiver
import net.midemex.receiver.UpdateTimeReceiver
import net.midemex.service.AttendanceService
import net.midemex.service.ConfigService
import net.midemex.service.ConnectXmpp
import net.midemex.service.LocalBinder
import net.midemex.service.SolicitationService
import net.midemex.service.SurveyService
import net.midemex.service.TimerService
import net.midemex.service.UserService
import net.midemex.ui.addressEdit.AddressEditActivity
import net.midemex.ui.addressList.AddressListActivity
import net.midemex.ui.addressNew.AddressNew
import net.midemex.ui.authorization.AuthorizationActivity
import net.midemex.ui.cancel.CancelActivity
import net.midemex.ui.chat.ChatActivity
import net.midemex.ui.classificators.ClassificatorsActivity
import net.midemex.ui.completed.CompletedActivity
import net.midemex.ui.creditCard.CreditCardActivity
import net.midemex.ui.favorites.FavoritesActivity
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.messages.MessagesActivity
import net.midemex.ui.network.NetworkActivity
import net.midemex.ui.payment.PaymentActivity
import net.midemex.ui.perfil.PerfilActivity
import net.midemex.ui.preference.PreferenceActivity
import net.midemex.ui.rating.RatingActivity
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.ui.rideList.RideListActivity
import net.midemex.ui.running.RunningActivity
import net.midemex.ui.schedule.ScheduleActivity
import net.midemex.ui.scheduled.ScheduledActivity
import net.midemex.ui.shareSchedule.ShareScheduleActivity
import net.midemex.ui.survey.SurveyActivity
import net.midemex.ui.updateScreen.UpdateScreenActivity
import net.midemex.ui.waitingAttest.WaitingAttestActivity
import net.midemex.ui.waitingAuthorization.WaitingAuthorization
import net.midemex.ui.waitingFinalization.WaitingFinalizationActivity
import net.midemex.util.Constants.REQUEST_ADDRESS_CODE
import net.midemex.util.Constants.REQUEST_CALL_PHONE
import net.midemex.util.Constants.REQUEST_CANCEL_CODE
import net.midemex.util.Constants.REQUEST_CLASSIFICATORS_CODE
import net.midemex.util.Constants.REQUEST_CODE_ADDRESS_LIST
import net.midemex.util.Constants.REQUEST_CODE_RIDE_LIST
import net.midemex.util.Constants.REQUEST_INFO_CODE
import net.midemex.util.Constants.REQUEST_IN_PROGRESS_CODE
import net.midemex.util.Constants.REQUEST_LOGIN_CODE
import net.midemex.util.Constants.REQUEST_MESSAGES_CODE
import net.midemex.util.Constants.REQUEST_PAYMENT_CODE
import net.midemex.util.Constants.REQUEST_PERFIL_CODE
import net.midemex.util.Constants.REQUEST_PREFERENCE_CODE
import net.midemex.util.Constants.REQUEST_RATING_CODE
import net.midemex.util.Constants.REQUEST_SCHEDULED_CODE
import net.midemex.util.Constants.REQUEST_SCHEDULE_CODE
import net.midemex.util.Constants.REQUEST_SURVEY_RESULTS_CODE
import net.midemex.util.Constants.RESULT_ADDRESS_CODE
import net.midemex.util.Constants.RESULT_CANCEL_CODE
import net.midemex.util.Constants.RESULT_CLASSIFICATORS_CODE
import net.midemex.util.Constants.RESULT_IN_PROGRESS_CODE
import net.midemex.util.Constants.RESULT_LOGIN_CODE
import net.midemex.util.Constants.RESULT_MESSAGES_CODE
import net.midemex.util.Constants.RESULT_PAYMENT_CODE
import net.midemex.util.Constants.RESULT_PERFIL_CODE
import net.midemex.util.Constants.RESULT_PREFERENCE_CODE
import net.midemex.util.Constants.RESULT_RATING_CODE
import net.midemex.util.Constants.RESULT_SCHEDULE_CODE
import net.midemex.util.Constants.RESULT_SURVEY_RESULTS_CODE
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Main screen: handles results returned from other screens and the rating, payment,
 * estimate and request-button display.
 *
 * Hosts the map, the preference and schedule buttons, the fare estimate and nearby-vehicle
 * markers, and forwards push messages.
 *
 * Activity principal responsável pelo mapa, solicitação de corrida,
 * validações de corrida, exibição de dialogs e controle geral da aplicação.
 */
class MainActivity : AppCompatActivity(), OnMapReadyCallback, MainMvpView, NavigationView.OnNavigationItemSelectedListener, ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Static handle to the running screen so that code outside the activity can reach it. Reading
     * instance before any onCreate has run throws UninitializedPropertyAccessException, which is
     * why hasInstance is checked first.
     */
    companion object {
        /**
         * Reassigned in every onCreate, so after the logout path starts a fresh MainActivity this
         * points at the newest one. The private setter keeps any other class from replacing it.
         */
        lateinit var instance: MainActivity
            private set

        // For callers outside the screen (FirebaseService), which send nothing while no
        // MainActivity has run onCreate yet.
        fun hasInstance(): Boolean = this::instance.isInitialized
    }

    /**
     * Created in onCreate. Its arrow drawable is swapped for badgeDrawable so the hamburger icon
     * can carry the menu badge count.
     */
    private lateinit var toggle: ActionBarDrawerToggle
    /*BADGE*/
    private lateinit var badgeDrawable: BadgeDrawerArrowDrawable
    /**
     * Log tag, used by the catch block in updateMarker.
     */
    private val TAG = "TAG_MAINACTIVITY"
    // Diálogo de carregamento
    private lateinit var dialogLoading: Dialog
    // Gerenciador principal de acesso a dados
    lateinit var dataManager: DataManager
    /**
     * Built here from dataManager and configService rather than taken from the application object
     * like the other services. A new MainActivity therefore gets its own UserService.
     */
    lateinit var userService: UserService
    lateinit var attendanceService: AttendanceService
    lateinit var configService: ConfigService
    lateinit var menuHelper: MenuHelper
    // Responsável por manipular o mapa e o endereço inicial
    lateinit var mapHelper: MapHelper
    /**
     * Step of the screen as a string. In this file only setupStep writes it. Back press, the
     * drawer menu, the rating checks, checkLabelButton and the ride-info card all branch on its
     * value.
     */
    var currentStep = "1"
    /**
     * Holds the step that was current just before the latest setupStep call.
     */
    var lastStep = "1"
    /**
     * Guard against sending two requests at once. setSolicitationData sets it right before
     * requestRide, checkRequestReturn clears it when the answer arrives, and entering step 2 also
     * clears it.
     */
    var isSolicitationRunning = false

    /**
     * True until the first startRideRequest reads the four address rules from the config. The
     * config is therefore read once per activity and never again.
     */
    var getConfigurations = true
    /**
     * Address and destination rules for startRideRequest. These start with their defaults and are
     * overwritten by getConfigurations only when the matching config key exists.
     */
    var requiredDestination = false
    var requiredNumber = true
    var requiredReference = false
    var askReference = true
    /**
     * Request body, filled in four parts by setSolicitationData. setClassificators replaces it to
     * hold the authorization answers. setSolicitationData starts a new one only when
     * autorizationCount is 0, so those answers survive into the send.
     */
    var objectSolicitation = SolicitationModel()
    /**
     * Random 32-character key made each time step 2 is entered and sent as dsHashIns. Every resend
     * inside the same step 2 visit (after dialogs or an existing-ride prompt) carries the same
     * key.
     */
    var uniqueHash: String = ""

    /**
     * Each verify flag means "this check still has to run" in startRideRequest. A dialog or screen
     * result clears a flag once the user has passed that check, and a failed or finished request
     * sets all of them back to true.
     */
    var verifyFixedPrice = true
    var verifyClassificator = true
    var verifySurvey = true
    /**
     * Contract number sent as nrContrato. It stays "" when no contract was entered, and is reset
     * to "" at the start of every contract validation and after failed requests.
     */
    var selectedContract = ""
    var verifyDuplicity = true
    /**
     * Survey answer id returned by SurveyActivity and sent as uiEnqueteRegistro. startRideRequest
     * clears it before the survey check, and the survey result path sends straight away so the
     * value is not cleared again.
     */
    var uiSurvey: String = ""
    var car_color: String = "yellow"
    /**
     * Marker bitmaps loaded in onCreate. getVehicle and updateMarker force-unwrap them, so both
     * need onCreate to have finished first.
     */
    var icon_tow_truck: Bitmap? = null
    var icon_car: Bitmap? = null
    var icon_moto: Bitmap? = null
    /**
     * Geocode status checked by the next button. The values 0 and 2 show the error dialog, and the
     * default of 1 lets step 2 open.
     */
    var lastGeoCodeStatus = 1
    /**
     * Vehicle type for markers, read from the "tipo_veiculo" config in onCreate. updateMarker
     * overwrites it with a marker's "tv" value. getVehicle declares its own local of the same name
     * and does not read this field.
     */
    var vehicleType = "1"


    /**
     * Injectable setter, but onCreate also assigns a presenter directly and attaches this view to
     * it.
     */
    lateinit var mMainPresenter: MainPresenter<MainMvpView>
        @Inject set
    // Responsável pelas operações relacionadas à solicitação
    private lateinit var solicitationService: SolicitationService
    /**
     * Main-thread handler that runs drawer menu actions 200 ms after the drawer starts closing.
     */
    private val mHandler = Handler()
    // ride timer
    var rideTime = 0.0
    /**
     * Makes startRideTimer start TimerService only once until resetRideTimer clears the flag.
     * rideTime above is the value handed to the service as "timerExtra".
     */
    var rideTimerStarted = false
    /**
     * Visibility switches for floating buttons and driver details. Config values loaded in
     * onCreate can turn them off, and the floating menu and the driver views read them.
     */
    var showCancelFab = true
    var showChatFab = true
    var showModelAndPlate = true
    var showDriverPhone = true
    /**
     * Makes the reference dialog show once per visit to step 2. setupStepTwo clears it, confirming
     * the dialog sets it, and cancelling clears it again so the next request asks once more.
     */
    var referenceAsked = false

    /**
     * Kept so the offline bar can be dismissed when the connection comes back.
     */
    private var snackBar: Snackbar? = null
    /**
     * The same Intent starts TimerService in startRideTimer and stops it in resetRideTimer.
     * Because it is reused, the last "timerExtra" put on it stays attached.
     */
    private lateinit var serviceTimerIntent: Intent
    lateinit var connectivityReceiver: ConnectivityReceiver
    lateinit var locationReceiver: LocationReceiver
    lateinit var updateTimeReceiver: UpdateTimeReceiver

    /**
     * Set only by mConnection once a bind to the XMPP service succeeds. mBounded records whether
     * that bind is live.
     */
    private lateinit var mService: ConnectXmpp
    private var mBounded = false

    // Binds to the XMPP connection service
    private val mConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            mBounded = false
            Log.d("TAG_SERVICE", "onServiceDisconnected")
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Assumes the binder is a LocalBinder<ConnectXmpp>. A binder of another type makes
            // this cast throw ClassCastException.
            mService = (binder as LocalBinder<ConnectXmpp>).service
            mBounded = true
            Log.d("TAG_SERVICE", "onServiceConnected")
        }
    }


    /**
     * Stores the last known position through dataManager so it can be read on a later start. Only
     * updateTimeReceiver is unregistered here because it is the one registered in onCreate; the
     * other receivers are tied to onResume and onPause.
     */
    override fun onDestroy() {

        // currentLocation is read only once MapHelper reports it has been set. Reading it earlier
        // would touch an unset value.
        if (mapHelper.isCurrentLocationInitialized) {
            dataManager.setLastLat(mapHelper.currentLocation.latitude)
            dataManager.setLastLng(mapHelper.currentLocation.longitude)
        }

        if (this::updateTimeReceiver.isInitialized) {
            unregisterReceiver(updateTimeReceiver)
        }

        super.onDestroy()
    }


    /**
     * Undoes the registrations made in onResume, so while paused the screen receives no location,
     * push, chat, jabber-id or connectivity broadcasts.
     */
    override fun onPause() {
        if (this::locationReceiver.isInitialized) {
            unregisterReceiver(locationReceiver)
        }
        if (this::connectivityReceiver.isInitialized) {
            unregisterReceiver(connectivityReceiver)
        }
        super.onPause()
    }

    /**
     * Registers the receivers every time the screen comes to the front. The matching unregisters
     * are in onPause, so each resume adds exactly one registration of each.
     */
    override fun onResume() {

        super.onResume()

        // The listener is set before the connectivity receiver is registered, so the first
        // broadcast after resume already reaches onNetworkConnectionChanged on this activity.
        ConnectivityReceiver.setConnectivityReceiverListener(this) // SETA OS PARAMETROS DO RECEIVER DE CONECTIVIDADE
        // locationReceiver listens to four in-app actions: location, push message, new chat
        // message and jabber id. RECEIVER_NOT_EXPORTED keeps other apps from delivering these
        // actions to it.
        ContextCompat.registerReceiver(this, locationReceiver, IntentFilter("net.midemex.update.location"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, locationReceiver, IntentFilter("net.midemex.update.pushmessage"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, locationReceiver, IntentFilter("net.midemex.update.newchatmessage"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, locationReceiver, IntentFilter("net.midemex.update.jabberid"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Listens for the system connectivity broadcast, which is passed on through
        // ConnectivityReceiver to onNetworkConnectionChanged.
        registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")) // REGISTRA O BROADCAST RECEIVER (CONNECTIVITY)

    }

    /**
     * Shows the offline bar when the connection is lost. When it returns, the bar is removed and
     * XMPP reconnects.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        showNetworkMessage(isConnected)
    }

    /**
     * The order of setup matters here. instance is set first, then dataManager, the presenter and
     * MapHelper. The shared address models are assigned after setContentView, the marker icons are
     * loaded before the map starts, and the click handlers are attached before the first login
     * check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the screen on the light theme whatever the system night setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // Assigned before any other setup, so code that reaches the screen through
        // MainActivity.instance during the rest of onCreate gets this activity.
        instance = this

        val app = application as MvpApp
        dataManager = app.dataManager

        // Created by hand and attached to this view before MapHelper and the first setupStepOne
        // call, which both use the presenter.
        mMainPresenter = MainPresenter(dataManager)
        mMainPresenter.onAttach(this)
        mapHelper = MapHelper(dataManager, this)

        configService = (application as MvpApp).configService
        userService = UserService(dataManager, configService)
        attendanceService = (application as MvpApp).attendanceService
        solicitationService = (application as MvpApp).solicitationService


        // The three receivers are created together. Only updateTimeReceiver is registered here for
        // the activity's whole life; the other two are registered in onResume.
        locationReceiver = LocationReceiver()
        connectivityReceiver = ConnectivityReceiver()
        updateTimeReceiver = UpdateTimeReceiver()
        ContextCompat.registerReceiver(this, updateTimeReceiver, IntentFilter("timerUpdated"), ContextCompat.RECEIVER_NOT_EXPORTED)


        // Built once and reused by startRideTimer and resetRideTimer.
        serviceTimerIntent = Intent(applicationContext, TimerService::class.java)

        setContentView(R.layout.activity_main)

        // The origin and destination models come from the application object, so MapHelper and the
        // other screens that read them share the same instances.
        mapHelper.initAddressModel = (application as MvpApp).initAddressModel
        mapHelper.destinationAddressModel = (application as MvpApp).destinationAddressModel

        // Loading dialog shown while a request or a contract check runs.
        dialogLoading = ProgressDialog.progressDialog(this)

        // Force-unwraps loggedInMode. A null value here throws NullPointerException during
        // onCreate.
        if (dataManager.loggedInMode!!) {
            userService.changeAuthorization(AutorizationsModel(), null, true)
        }
        // Calls the presenter directly rather than setupStep, so currentStep stays at its initial
        // "1" and lastStep is not touched.
        mMainPresenter.setupStepOne(this, false)

        // Hides the step 2 and step 3 panels at start so only the step 1 layout shows.
        Utils.slideUpHide(findViewById<FrameLayout>(R.id.frameTop2))
        Utils.slideDownHide(findViewById<FrameLayout>(R.id.frameBottom2))
        Utils.slideUpHide(findViewById<FrameLayout>(R.id.frameTop3))
        Utils.slideDownHide(findViewById<CoordinatorLayout>(R.id.frameBottom3))

        // Picks the car marker drawable by colour. "yellow", an empty value or a missing key give
        // "car_marker"; a value such as "blue" gives "car_marker_blue", which must exist as a
        // drawable because getIdentifier returns 0 for an unknown name.
        val markerIcon = configService.getConfigWithName("cor_do_taxi")?.let {
            if (it == "yellow" || it == "") {
                "car_marker"
            } else "car_marker_$it"
        } ?: "car_marker"

        // Widths and heights are in dp and are converted to pixels inside resizeMapIcons.
        icon_car = resizeMapIcons(markerIcon, 19f, 31f)
        icon_moto = resizeMapIcons("moto_marker", 20f, 33f)
        icon_tow_truck = resizeMapIcons("tow_truck_marker", 20f, 33f)


        // The map and location updates start only after the layout and the marker icons are ready.
        mapHelper.setupMap()
        mapHelper.startLocation()


        //Escutador do menu
        toggle = ActionBarDrawerToggle(
                this,
                findViewById<DrawerLayout>(R.id.drawer_layout),
                findViewById<Toolbar>(R.id.toolbar),
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )

        (toggle.drawerArrowDrawable).color = Color.BLACK

        // Replaces the toggle's own arrow drawable so it can show a count. The count starts at "0"
        // and setMenuBadge updates it.
        badgeDrawable = BadgeDrawerArrowDrawable(this)
        toggle.setDrawerArrowDrawable(badgeDrawable)
        badgeDrawable.setText("0")
        // syncState runs after the listener is added so the icon matches the drawer's current open
        // or closed state.
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        // Created after the navigation listener. checkMenuLayout and getLoggedMenu then set the
        // drawer entries for the current login state.
        menuHelper = MenuHelper(dataManager, this)
        menuHelper.checkMenuLayout()
        menuHelper.getLoggedMenu()

        // Config flags are parsed with toBoolean, so only the text "true" (in any letter case)
        // turns a feature on. A missing key keeps the field's default of true.
        configService.getConfigWithName("mostra_chat")?.let {
            showChatFab = it.toBoolean()
        }

        configService.getConfigWithName("mostra_modelo_e_placa")?.let {
            showModelAndPlate = it.toBoolean()
        }

        // The driver info rows are shown or hidden once here. A config change later in the session
        // does not reach them.
        findViewById<TextView>(R.id.driverCarInfo).visibility = if (this.showModelAndPlate) View.VISIBLE else View.GONE

        configService.getConfigWithName("mostra_telefone_motorista")?.let {
            showDriverPhone = it.toBoolean()
        }

        findViewById<TextView>(R.id.driverPhone).visibility = if (this.showDriverPhone) View.VISIBLE else View.GONE

        // On an outdated version the update screen opens on top, but onCreate keeps going and
        // finishes setting up this screen underneath.
        if (configService.checkIsOldAppVersion()) {
            openUpdateScreen()
        }
        // Resets the field and then overrides it only when the "tipo_veiculo" config exists.
        vehicleType = "1"
        configService.getConfigWithName("tipo_veiculo")?.let {
            vehicleType = it
        }
        //region button events

        findViewById<Button>(R.id.btnMainNext).setOnClickListener(object : View.OnClickListener {
            // The map's next button. It decides whether step 2 opens, the geocode error dialog
            // shows, the address dialog opens, or login is required.
            override fun onClick(v: View?) {
                // geocode statuses 0 and 2 show the error dialog instead of moving on
                if (lastGeoCodeStatus == 0 || lastGeoCodeStatus == 2) {
                    val errorDialog = mapHelper.showGeoCodeErrorDialog(lastGeoCodeStatus)
                    errorDialog?.show()

                } else {
                    // Logged-out users go to login. Logged-in users need either a set origin
                    // address or a known current location, otherwise the address dialog opens and
                    // step 2 is not entered.
                    if (dataManager.loggedInMode!!) {
                        if (!mapHelper.initAddressModel.isSet && !mapHelper.isCurrentLocationInitialized) {
                            dialogAddress()
                            return
                        }
                        setupStep("2")
                    } else {
                        openLoginActivity()
                    }
                }
            }
        })

        // Recentres the map on the device location.
        findViewById<Button>(R.id.btnMyLocation).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mapHelper.moveToCurrentLocation()
            }
        })

        // Tapping the origin card opens the address search for the origin model.
        findViewById<CardView>(R.id.address_card_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openAddressModal(mapHelper.initAddressModel)
            }
        })
        // The back arrows on the step 2 and step 3 panels both return straight to step 1.
        findViewById<ImageButton>(R.id.btnPrevStep).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setupStep("1")
            }
        })

        findViewById<ImageButton>(R.id.btnPrevStep3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setupStep("1")
            }
        })

        // The payment, preference and schedule buttons open their screens. Their results come back
        // through onActivityResult and refresh the matching labels.
        findViewById<LinearLayout>(R.id.btnPayment).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openPayments()
            }
        })

        findViewById<LinearLayout>(R.id.btnPreference).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showPreferences()
            }
        })

        findViewById<LinearLayout>(R.id.btnSchedule).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openSchedule()
            }
        })

        // Destination search. The chosen address comes back under REQUEST_ADDRESS_CODE and is
        // applied by mapHelper.setAddressPosition.
        findViewById<Button>(R.id.bntDestination).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openAddressModal(mapHelper.destinationAddressModel)
            }
        })

        // Starts the chain of checks in startRideRequest.
        findViewById<Button>(R.id.btnRequest).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startRideRequest()
            }
        })

        // Each time the floating menu opens, the cancel and chat buttons are hidden again if they
        // are switched off. In this file they are only ever hidden, never made visible again.
        findViewById<FloatingActionMenu>(R.id.floatingActionMenu).setOnMenuButtonClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!showCancelFab) {
                    findViewById<FloatingActionButton>(R.id.floatCancel).visibility = View.GONE
                }

                if (!showChatFab) {
                    findViewById<FloatingActionButton>(R.id.floatChat).visibility = View.GONE
                }
                findViewById<FloatingActionMenu>(R.id.floatingActionMenu).toggle(true)
            }
        })
        // Each floating action closes the menu without animation first, and then runs its action.
        findViewById<FloatingActionButton>(R.id.floatInfo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<FloatingActionMenu>(R.id.floatingActionMenu).close(false)
                openInfo()
            }
        })

        findViewById<FloatingActionButton>(R.id.floatCancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<FloatingActionMenu>(R.id.floatingActionMenu).close(false)
                checkCancel()
            }
        })

        findViewById<FloatingActionButton>(R.id.floatChat).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<FloatingActionMenu>(R.id.floatingActionMenu).close(false)
                openChat()
            }
        })

        findViewById<ImageButton>(R.id.buttonChatUs).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<FloatingActionMenu>(R.id.floatingActionMenu).close(false)
                openChat()
            }
        })

        findViewById<FloatingActionButton>(R.id.floatCall).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<FloatingActionMenu>(R.id.floatingActionMenu).close(false)
                // A missing "mecanismo_ligacao_telefonica" config counts as "app" and dials the
                // driver directly. Any other value places the call through the HTTP integration in
                // makeCallApi.
                if ((configService.getConfigWithName("mecanismo_ligacao_telefonica") ?: "app") == "app") {
                    openCall()
                } else {
                    makeCallApi()
                }
            }
        })

        // Unlike the floating call button, this button always dials through openCall and ignores
        // the call mechanism config.
        findViewById<ImageButton>(R.id.buttonCallUs).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<FloatingActionMenu>(R.id.floatingActionMenu).close(false)
                openCall()
            }
        })

        // Passes true so the rating sheet is refused while the ride is still waiting for a driver.
        findViewById<FloatingActionButton>(R.id.floatRating).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<FloatingActionMenu>(R.id.floatingActionMenu).close(false)
                openRatingBottomSheet(true)
            }
        })

        // The chat bubble hides itself before opening the chat. newChatMessage makes it visible
        // again.
        findViewById<Button>(R.id.buttonBubbleChat).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<Button>(R.id.buttonBubbleChat).visibility = View.GONE
                openChat()
            }
        })

        findViewById<ImageView>(R.id.imageDriverOffline).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                toggleDriverOffline()
            }
        })

        findViewById<LinearLayout>(R.id.buttonPersonalInf).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openPersonalInf()
            }
        })

        // Tapping the ride card zooms to the route only during step 3; in other steps the tap does
        // nothing.
        findViewById<CardView>(R.id.cardRideInfo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (currentStep == "3") {
                    mapHelper.zoomRoute()
                }
            }
        })

        //endregion
        var headerView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        // The drawer header carries the profile block and the authorizations block. Both close the
        // drawer before opening their screen.
        var bloc_info_perfil = headerView.findViewById<LinearLayout>(R.id.bloc_info_perfil)
        var authLayout = headerView.findViewById<LinearLayout>(R.id.bloc_auth)
        bloc_info_perfil.setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
            openPersonalInf()
        }
        authLayout.setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
            showAuthorizations()
        }

        // A push that launched the activity arrives as the "messagePush" extra. receivedMessage
        // casts it to PushMapper, so any other Serializable there throws ClassCastException.
        val pushMessage = intent.getSerializableExtra("messagePush")
        if (pushMessage != "" && pushMessage != null) {
            receivedMessage(pushMessage)
        }
        // The login check runs only on a fresh start, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            checkUserIsLoggedIn(true)
        }

        // Fills the searching-driver text with the name passed as the string's argument.
        findViewById<TextView>(R.id.txtSearchingDriver).text = resources.getString(R.string.providing_a_car, "Example Rides")
    }

    /**
     * When verify is true during step 3 and the ride status is 1, only the wait-for-driver dialog
     * shows and the sheet does not open. When the sheet finishes, its callback refreshes the menu
     * and returns to step 1. The ride id is parsed with toInt, so a non-numeric id throws.
     */
    fun openRatingBottomSheet(verify: Boolean) {
        if (verify && currentStep == "3") {
            if (solicitationService.rideInfo.cdStatus == 1){
                Utils.showBasicDialog(this, resources.getString(R.string.attention), resources.getString(R.string.wait_driver), {})
                return
            }
        }
        val fragment = RatingBottomSheetFragment(this, solicitationService.currentIdRide.toInt(), null) {
            menuHelper.checkMenuLayout()
            setupStep("1")
        }
        fragment.show(supportFragmentManager, fragment.tag)
    }

    /**
     * Opens the update screen without waiting for a result.
     */
    private fun openUpdateScreen(){
        val intent = Intent(this, UpdateScreenActivity::class.java)
        startActivity(intent)
    }

    //Snackbar
    private fun showNetworkMessage(isConnected: Boolean) {
        // The bar is made with LENGTH_LONG and then set to LENGTH_INDEFINITE, so it stays until it
        // is dismissed when the connection returns. Each offline event makes a new bar and keeps
        // only the newest in snackBar.
        if (!isConnected) {
            snackBar = Snackbar.make(findViewById(R.id.main_layout), resources.getString(R.string.you_are_offline), Snackbar.LENGTH_LONG)
            snackBar?.duration = Snackbar.LENGTH_INDEFINITE
            snackBar?.view?.setBackgroundColor(ContextCompat.getColor(this, R.color.red))
            snackBar?.show()
        } else {
            // On reconnect the stored bar is dismissed and XMPP reconnects with the user service's
            // last credentials.
            snackBar?.dismiss()
            userService.reConnectXmpp(this)
        }
    }

    /**
     * When logged in, the stored login is checked on a background thread and the result is handled
     * on the UI thread. When logged out, the config may open the login screen, and XMPP connects
     * anonymously in every case.
     */
    private fun checkUserIsLoggedIn(showAuthorizations: Boolean = true){
        if (dataManager.loggedInMode!!) {
            //Check if user is logged in
            doAsync {
                // Revalidates the stored login, registers the push id, fetches the authorizations
                // (applying a single one), the payment methods and the app token.
                MainActivityCheckUserIsLoggedIn(this@MainActivity, this@MainActivity, showAuthorizations)(this)
                // Reads the stored user data and checks it with the server on the background
                // thread.
                val res = dataManager.getUserData(null)
                var returned: ReturnModel
                // Any exception becomes a failed ReturnModel with the message "ERROR", so the UI
                // branch below always gets a result to act on.
                try {
                    returned = dataManager.checkUserLogged(res)
                } catch (e: Exception) {
                    returned = ReturnModel()
                    returned.success = false
                    returned.message = "ERROR"
                    e.printStackTrace()
                }

                uiThread {
                    // A successful check only looks at authorizations when asked to. A failure
                    // logs the user out and opens login only when the user service reports no
                    // connection.
                    if (returned.success) {
                        if (showAuthorizations){
                            checkAuthorizations(returned)
                        }
                    //Logout user
                    } else if (!userService.isConnected) {
                        // Clears the saved login update, marks the session logged out and redraws
                        // the menu before opening the login screen.
                        userService.removeUpdateLogin()
                        dataManager.setLoggedInMode(false)
                        menuHelper.checkMenuLayout()
                        openLoginActivity()
                    }
                    // Runs after both branches, so a connected user service gets its XMPP link
                    // renewed whatever the check returned.
                    reconnectXmpp()
                }
            }
        } else {
            // "tipo_tela_inicial" picks the first screen for a logged-out user. A null or empty
            // value keeps "1", which stays on the map, and only "2" opens login with no way back.
            var openFirst = "1"

            val config = configService.getConfigWithName("tipo_tela_inicial")
            openFirst = if(config != null && config != "") config else openFirst
            if (openFirst == "2"){
                openLoginActivity(false)
            }

            // A logged-out user connects to XMPP under a random 15-character name with an empty
            // password.
            val xmppUser = Utils.randomString(15)
            userService.connectXmpp(this, xmppUser, "")
        }
    }

    /**
     * A failed result does nothing here. Any success with a non-empty dataList turns on the
     * authorizations menu entry, which this method never turns off. The extra "showAuthorizations"
     * also opens the authorizations screen.
     */
    internal fun checkAuthorizations(returned: ReturnModel) {
        when {
            returned.success && returned.extra == "showAuthorizations" -> {
                if (returned.dataList.isNotEmpty()) {
                    attendanceService.showAuthorizationsMenu = true
                }
                menuHelper.checkMenuLayout()
                showAuthorizations()
            }
            returned.success -> {
                if (returned.dataList.isNotEmpty()) {
                    attendanceService.showAuthorizationsMenu = true
                }
                menuHelper.checkMenuLayout()
            }
        }
    }

    // Starts the XMPP connection again once the login check is done, with the last credentials
    // when this run already connected; otherwise the check's verifyLoginData connects it.
    private fun reconnectXmpp() {
        if (userService.isConnected) userService.reConnectXmpp(this)
    }

    /**
     * count must be numeric, since toInt throws otherwise. For example "7" shows as "7" and "150"
     * shows as "99+".
     */
    fun setMenuBadge(count: String){
        val strCount = if(count.toInt() > 99) "99+" else count
        badgeDrawable.setText(strCount)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mapHelper.onMapReady(googleMap)
    }

    /**
     * During steps 2 and 3 back returns to step 1, even while the drawer is open. Only in other
     * steps does back close an open drawer first, and then leave the screen.
     */
    override fun onBackPressed() {
        when {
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
        // The menu resource to inflate is chosen by menuHelper from the current state.
        Log.d("onCreateOptionsMenu", "onCreateOptionsMenu")

        val inflater = menuInflater
        inflater.inflate(menuHelper.getMenuChoose(), menu)
        return true
    }

    // Menu Click
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // Handle navigation view item clicks here.
        val r = Runnable {
            //Menu Drivers
            if(currentStep == "4") {
                // When the step is "4", the drawer carries driver actions for the current ride.
                // Ids that are not listed here are ignored in that step.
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
                        // The chosen address comes back with REQUEST_CODE_ADDRESS_LIST and is
                        // applied the same way as an address picked from the search.
                        val intent = Intent(this, AddressListActivity::class.java)
                        startActivityForResult(intent, REQUEST_CODE_ADDRESS_LIST)
                    }
                    R.id.cards -> {//Menu option Cards
                        // The cards entry opens payments only when the "active_card" threshold
                        // config allows it; otherwise the tap does nothing.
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
                        showScheduledRides()
                    }
                    R.id.logout -> {//Menu option Logout
                        // After the user helper logs out, a fresh MainActivity is started and this
                        // one finishes, so the new screen builds its menu and login state from
                        // scratch.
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
                        // The authorizations screen is opened only above API level 22. Older
                        // devices get an unsupported-device dialog instead.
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
                    // The nav_* items (card, ride lists, messages, network, attest, ...) run there
                    else -> MainActivityOnNavigationItemSelected(this, item).run()
                }
            }
        }
        // The chosen action runs 200 ms later on the main thread, while the drawer close below
        // starts at once.
        mHandler.postDelayed(r, 200)

        // Close Menu
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        // Returning true marks the tapped item as handled and selected.
        return true
    }

    // Driver menu "update": asks the ride status (and with it the driver's position) again.
    private fun prepareData() {
        mMainPresenter.getStatusRide(this, solicitationService.currentIdRide)
    }

    /**
     * Uses the view tag as a two-state flag. "0" expands to the longer no-signal text and sets
     * "1"; any other tag, including null before the first tap, collapses and sets "0".
     */
    private fun toggleDriverOffline(){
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

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and needs no call permission. A
     * missing config gives an empty number, and the URI keeps the space after "tel:".
     */
    fun callCentralPhone(){
        var numero = configService.getConfigWithName("numero_telefonico")
        numero = if(numero != null && numero != "") numero else ""

        val intent = Intent(
                Intent.ACTION_DIAL,
                Uri.parse("tel: $numero"))
        startActivity(intent)
    }

    //SEND SUGGESTION
    internal fun sendSuggestion(){
        // A copy to the configured address is added only when the config is non-empty. The main
        // recipient and the subject are fixed literals, each encoded with Uri.encode.
        var emailSugestao: String? = configService.getConfigWithName("email_sugestao_radio")
        emailSugestao = if(emailSugestao != null && emailSugestao != "") emailSugestao else null

        val intent = Intent(Intent.ACTION_SENDTO)
        var data = "mailto:" + Uri.encode("feedback@company.example") +
                "?subject=" + Uri.encode("Sample Cab - " + resources.getString(R.string.suggestion))
        data = if(emailSugestao != null) "$data&cc=$emailSugestao" else data
        intent.data = Uri.parse(data)
        startActivity(Intent.createChooser(intent, resources.getString(R.string.choose_client)))
    }

    internal fun openShare(){
        // The shared text is the link followed by a space and the message. Missing values become
        // "", so with both missing only a single space is sent.
        var share = configService.getConfigWithName("texto_compartilhar")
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
        // Opens the terms link from the config in a viewer. A missing value becomes an empty
        // string before it is parsed.
        var termos = configService.getConfigWithName("link_termos_de_uso")
        termos = if(termos != null && termos != "") termos else ""
        val intent =  Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(termos)
        startActivity(intent)
    }

    //CANCEL
    private fun checkCancel(){
        // A confirm message from the ride info replaces the default text only when it is neither
        // null nor empty.
        var msgCancel = resources.getString(R.string.cancel_ride_ask)
        if (solicitationService.rideInfo.dsMsgConfirmaCancelamento != null){
            msgCancel = if (solicitationService.rideInfo.dsMsgConfirmaCancelamento != "") solicitationService.rideInfo.dsMsgConfirmaCancelamento else msgCancel
        }

        // Confirming opens the cancel screen; declining does nothing.
        Utils.showConfirmDialog(this, resources.getString(R.string.cancel_ride), msgCancel, { openCancel() }, {})
    }

    fun openLoginActivity(canGoBack: Boolean = true){
        // canGoBack is passed to the login screen. checkUserIsLoggedIn passes false when the
        // config makes login the first screen.
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("canGoBack", canGoBack)
        startActivityForResult(intent, REQUEST_LOGIN_CODE)
    }

    fun openAddressModal(addressObject: AddressModel){
        // Only the address type is passed. The search and edit screens both answer under
        // REQUEST_ADDRESS_CODE, so their results are applied the same way.
        val intent = Intent(this, AddressNew::class.java)
        intent.putExtra("type", addressObject.type)
        startActivityForResult(intent, REQUEST_ADDRESS_CODE)
    }

    fun openAddressEditModal(addressObject: AddressModel){
        val intent = Intent(this, AddressEditActivity::class.java)
        intent.putExtra("type", addressObject.type)
        startActivityForResult(intent, REQUEST_ADDRESS_CODE)
    }

    private fun openPayments(){
        val intent = Intent(this, PaymentActivity::class.java)
        startActivityForResult(intent, REQUEST_PAYMENT_CODE)
    }

    private fun showPreferences(){
        val intent = Intent(this, PreferenceActivity::class.java)
        startActivityForResult(intent, REQUEST_PREFERENCE_CODE)
    }

    private fun openSchedule(){
        val intent = Intent(this, ScheduleActivity::class.java)
        startActivityForResult(intent, REQUEST_SCHEDULE_CODE)
    }

    //OPEN INFO
    private fun openInfo(){
        // The details screen gets a ride model with only its id set, as JSON, and with rating
        // turned off.
        val rideModel = RidesModel()
        rideModel.cdCorrida = solicitationService.currentIdRide.toInt()

        val intent = Intent(this, RideDetailsActivity::class.java)
        intent.putExtra("ride", Gson().toJson(rideModel))
        intent.putExtra("canRating", false)
        startActivityForResult(intent, REQUEST_INFO_CODE)
    }

    //OPEN CHAT
    private fun openChat(){
        // Opens chat under request code 2. Authorizations and payment methods share that code, and
        // onActivityResult acts on it only when the result code is 43, by refreshing the menu.
        val id = solicitationService.currentIdRide.toInt()
        val intent = Intent(this, ChatActivity::class.java)
        intent.putExtra("idRide", id)
        startActivityForResult(intent, 2)
    }

    //OPEN PERSONAL INFORMATION
    private fun openPersonalInf(){
        val intent = Intent(this, PerfilActivity::class.java)
        startActivityForResult(intent, REQUEST_PERFIL_CODE)
    }


    //CALL
    private fun openCall(){
        // Calls at once when CALL_PHONE is already granted. Otherwise the call is placed later
        // from onRequestPermissionsResult, if a grant arrives under REQUEST_CALL_PHONE.
        if (Utils.isPermissionGranted(this, Manifest.permission.CALL_PHONE, REQUEST_CALL_PHONE)){
            startCall()
        }
    }

    private fun startCall(){
        // ACTION_CALL needs CALL_PHONE. A SecurityException, for example after the permission was
        // revoked, is caught and the tap does nothing.
        try {
            val phone = solicitationService.rideInfo.nrTelefone
            startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel: $phone")))
        } catch (e: SecurityException) {}
    }

    //CANCEL
    private fun openCancel(){
        // The cancel screen gets the ride id as an Int. A RESULT_CANCEL_CODE answer returns this
        // screen to step 1.
        val id = solicitationService.currentIdRide.toInt()
        val intent = Intent(this, CancelActivity::class.java)
        intent.putExtra("idRide", id)
        startActivityForResult(intent, REQUEST_CANCEL_CODE)
    }

    /**
     * Same guard as openRatingBottomSheet: with verify true in step 3 and ride status 1, only the
     * wait-for-driver dialog shows. A RESULT_RATING_CODE answer resets the menu and returns to
     * step 1.
     */
    fun openRating(verify: Boolean) {

        if (verify) {
            if (currentStep == "3") {
                if (solicitationService.rideInfo.cdStatus == 1) {
                    Utils.showBasicDialog(
                        this,
                        this.resources.getString(R.string.attention),
                        this.resources.getString(R.string.wait_driver)
                    ) { }
                    return
                }
            }
        }

        val idRide = solicitationService.currentIdRide.toInt()
        val intent = Intent(this, RatingActivity::class.java).apply {
            putExtra("idRide", idRide)
        }
        startActivityForResult(intent, REQUEST_RATING_CODE)
    }

    internal fun showAuthorizations() {
        // The drawer entries below open their screens. Those started with startActivity return
        // nothing to onActivityResult.
        val intent = Intent(this, AuthorizationActivity::class.java)
        startActivityForResult(intent, 2)
    }

    internal fun showPaymentMethods() {
        val intent = Intent(this, CreditCardActivity::class.java)
        intent.putExtra("type", "menu")
        startActivityForResult(intent, 2)
    }

    internal fun showMessages() {
        val intent = Intent(this, MessagesActivity::class.java)
        startActivityForResult(intent, REQUEST_MESSAGES_CODE)
    }

    internal fun showRides() {
        val intent = Intent(this, RunningActivity::class.java)
        startActivityForResult(intent, REQUEST_IN_PROGRESS_CODE)
    }

    internal fun showAttest() {
        val intent = Intent(this, WaitingAttestActivity::class.java)
        startActivity(intent)
    }

    internal fun showPreAut() {
        val intent = Intent(this, WaitingAuthorization::class.java)
        startActivity(intent)
    }

    internal fun showNotFinalized() {
        val intent = Intent(this, WaitingFinalizationActivity::class.java)
        startActivity(intent)
    }

    internal fun showScheduledRides() {
        // A missing or non-"true" "compartilha_agendamento" config opens the plain scheduled list.
        // Both screens answer under REQUEST_SCHEDULED_CODE, and a RESULT_IN_PROGRESS_CODE answer
        // from either follows the chosen ride.
        val configShareSchedule = configService.getConfigWithName("compartilha_agendamento")
        val shareSchedule = configShareSchedule?.toBoolean() ?: false
        val intent = Intent(this, ScheduledActivity::class.java)

        if (shareSchedule)
            startActivityForResult(
                Intent(this, ShareScheduleActivity::class.java),
                REQUEST_SCHEDULED_CODE
            )
        else
            startActivityForResult(intent, REQUEST_SCHEDULED_CODE)
    }

    internal fun showCompletedRides() {
        val intent = Intent(this, CompletedActivity::class.java)
        startActivityForResult(intent, 12)
    }

    internal fun showFavorites() {
        val intent = Intent(this, FavoritesActivity::class.java)
        startActivityForResult(intent, 4)
    }

    internal fun showNetwork() {
        val intent = Intent(this, NetworkActivity::class.java)
        startActivity(intent)
    }

    /**
     * Each branch needs both the request code and the result code to match; any other pair is
     * ignored. The address branch is tested first, and the rest are checked in order.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Address search, edit and list results all carry the chosen address. A null data intent
        // leaves the map unchanged.
        if ((requestCode == REQUEST_ADDRESS_CODE || requestCode == REQUEST_CODE_ADDRESS_LIST) && resultCode == RESULT_ADDRESS_CODE) { //favorites
            if (data != null) {
                mapHelper.setAddressPosition(data)
            }
        } else {
            if (requestCode == REQUEST_LOGIN_CODE && resultCode == RESULT_LOGIN_CODE) { //auth
                menuHelper.checkMenuLayout()
                // A missing data intent means true. A data intent without the extra means false,
                // so the authorizations screen opens only when the login screen asks for it or
                // sends no data.
                val showAuthorizations = data?.getBooleanExtra("showAuthorizations", false) ?: true
                checkUserIsLoggedIn(showAuthorizations)
                // After login, the origin address is looked up again for the logged-in user.
                mapHelper.getLocationByWs(mapHelper.initAddressModel)
            } else if (requestCode == REQUEST_MESSAGES_CODE && resultCode == RESULT_MESSAGES_CODE) { //messages
                val showAuthorizations = data?.getBooleanExtra("showAuthorizations", false) ?: true
                checkUserIsLoggedIn(showAuthorizations)
            } else if (requestCode == 2 && resultCode == 43) {
                menuHelper.checkMenuLayout()
            } else if (requestCode == REQUEST_PREFERENCE_CODE && resultCode == RESULT_PREFERENCE_CODE) { //preference
                // Copies the choices made on the preference screen into the last-used list before
                // checkPreferences redraws the button label.
                attendanceService.lastPreferencesList.clear()
                attendanceService.lastPreferencesList.addAll(attendanceService.selectedPreferences)
                checkPreferences()
            } else if (requestCode == REQUEST_SCHEDULE_CODE && resultCode == RESULT_SCHEDULE_CODE) { //calendar
                // The schedule screen reports with the "schedule" extra whether a date was set. A
                // null data intent leaves the label unchanged.
                data?.let {
                    val schedule = it.getBooleanExtra("schedule", false)
                    checkSchedule(schedule)
                }
            } else if (requestCode == REQUEST_PAYMENT_CODE && resultCode == RESULT_PAYMENT_CODE) { //payment
                checkPayment()
            } else if ((requestCode == REQUEST_IN_PROGRESS_CODE || requestCode == REQUEST_SCHEDULED_CODE || requestCode == REQUEST_CODE_RIDE_LIST) && resultCode == RESULT_IN_PROGRESS_CODE) { //ride
                data?.let {
                    // The "idRide" extra is required; a result without it throws
                    // NullPointerException here.
                    val idRide = it.getStringExtra("idRide")!!
                    followRide(idRide)
                }
            } else if (requestCode == REQUEST_RATING_CODE && resultCode == RESULT_RATING_CODE) { //rating ride
                // Rating and cancel results both redraw the menu and return to step 1.
                menuHelper.checkMenuLayout()
                setupStep("1")
            } else if (requestCode == REQUEST_CANCEL_CODE && resultCode == RESULT_CANCEL_CODE) {
                menuHelper.checkMenuLayout()
                setupStep("1")
            } else if (requestCode == REQUEST_CLASSIFICATORS_CODE && resultCode == RESULT_CLASSIFICATORS_CODE) { //classificator
                // Applies the classificator answers and resumes the request.
                setClassificators()
            } else if (requestCode == REQUEST_PERFIL_CODE && resultCode == RESULT_PERFIL_CODE) {
                menuHelper.checkMenuLayout()
            } else if (requestCode == REQUEST_SURVEY_RESULTS_CODE && resultCode == RESULT_SURVEY_RESULTS_CODE) { //survey
                // The survey answer is sent by calling setSolicitationData directly. The remaining
                // checks are skipped, and uiSurvey is not cleared again.
                data?.let {
                    uiSurvey = it.getStringExtra("uiSurvey")!!
                }
                setSolicitationData()
            }
        }
    }

    /**
     * Copies the classificator form answers from the application's form service into the ride
     * request. It then skips the fixed-price and classificator checks, turns the duplicate check
     * back on, and resumes startRideRequest. The contract check is gated on verifyClassificator
     * too, so it is skipped as well.
     */
    fun setClassificators() {
        val service = (application as MvpApp).classificatorsFormService
        solicitationService.setAutorizations(service.getArrayFormAut())
        // A fresh model drops any earlier request data, so only these authorizations carry over
        // into setSolicitationData.
        objectSolicitation = SolicitationModel()

        if (solicitationService.arrayFormAut.size > 0) {
            var i = 0
            for (map in solicitationService.arrayFormAut) {
                // ++i numbers the answers from 1, so three answers are stored as authorizations 1,
                // 2 and 3.
                objectSolicitation.setAutorization(++i, map)
            }
        }
        verifyClassificator = false
        verifyFixedPrice = false
        verifyDuplicity = true

        startRideRequest()
    }

    /**
     * Switches to step 3 before loading the ride's chat history and asking the presenter for its
     * status.
     */
    fun followRide(idRide: String) {
        setupStep("3")
        solicitationService.loadChatMessages(idRide)
        mMainPresenter.getStatusRide(this, idRide)
    }

    fun checkPayment() {
        // With no current and no previous payment, the button shows its default label and icon.
        if (attendanceService.selectedPayment == null && attendanceService.lastSelectedPayment == null) {
            val btnPaymentText = findViewById<TextView>(R.id.btnPaymentText)
            btnPaymentText.text = this.resources.getString(R.string.payment)
            findViewById<ImageView>(R.id.btnPaymentImage).setImageResource(R.drawable.home_pagamento)
            return
        }

        val payment = attendanceService.selectedPayment

        // Checks the selected payment with the service and updates the button in the callback. A
        // payment that no longer exists resets the button to its default.
        attendanceService.checkIfPaymentExists(payment!!) { returnModel ->
            if (returnModel.success) {
                val btnPaymentText = findViewById<TextView>(R.id.btnPaymentText)
                btnPaymentText.text = payment.dsFormaPagamento
                // The icon is looked up by the payment's imageClass name. A name with no matching
                // drawable gives resource id 0.
                val drawableResourceId: Int = resources.getIdentifier(
                    payment.imageClass,
                    "drawable",
                    this.packageName
                )
                findViewById<ImageView>(R.id.btnPaymentImage).setImageResource(drawableResourceId)
            } else {
                val btnPaymentText = findViewById<TextView>(R.id.btnPaymentText)
                btnPaymentText.text = this.resources.getString(R.string.payment)
                findViewById<ImageView>(R.id.btnPaymentImage).setImageResource(R.drawable.home_pagamento)
            }
        }
    }

    /***
     *
     * Verifica se deve exibir o texto da estimativa da corrida.
     * Categorias com preço fechado nunca exibem o texto.
     *
     * @param show se o texto da estimativa deve ser exibido
     */
    fun checkEstimativeText(show: Boolean) {
        // A fixed-price category hides the estimate even when show is true.
        var _show = show

        val category = attendanceService.categorySelected
        if (category != null && category.StPrecoFechado == "1") {
            _show = false
        }

        // When hidden, the text is GONE by default. It becomes INVISIBLE, keeping its space, once
        // a category is chosen and a destination is set. Example: show true, fixed-price category,
        // destination set gives INVISIBLE.
        var visibilitySate = View.GONE

        if (attendanceService.categorySelected != null) {
            if (mapHelper.destinationAddressModel.isSet) {
                visibilitySate = View.INVISIBLE
            }
        }

        findViewById<TextView>(R.id.textEstimative).apply {
            this.visibility = if (_show) View.VISIBLE else visibilitySate
        }

        // With a category, the preference button and the request label follow that category.
        // Without one, only the separate rate text is toggled, and only once an estimate has come
        // back.
        if (attendanceService.categorySelected != null) {
            checkShowPreference()
            checkLabelButton()
        } else {
            if (attendanceService.isEstimatedValue) {
                findViewById<TextView>(R.id.textEstimativeRate).apply {
                    this.visibility = if (_show) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /***
     *
     * Verifica se deve exibir o botão de preferência para a categoria selecionada
     */

    private fun checkShowPreference() {

        // The preference button follows the category's NrPreferencia count. "0" hides it and "2"
        // shows it, while a null count leaves the button as it was. A non-numeric value makes
        // toInt throw.
        val category = attendanceService.categorySelected

        if (category != null && category.NrPreferencia != null) {
            val showBtnPreference: Boolean = category.NrPreferencia.toInt() >= 1

            findViewById<LinearLayout>(R.id.btnPreference).apply {
                this.visibility = if (showBtnPreference) View.VISIBLE else View.GONE
            }
        }

    }

    /**
     * Verifica se deve mostrar o nome da categoria no botão de pedir corrida
     */

    private fun checkLabelButton() {
        // In step 1 the request button is not on screen, so its label is left alone.
        if (currentStep == "1") {
            return
        }

        val configShowCorridaCategoria =
            configService.getConfigWithName("botao_pedir_corrida")
        // Only the config value "CATEGORIA" appends the category name to the request text.
        // Otherwise the label set by setupStepTwo stays.
        if (configShowCorridaCategoria != null && configShowCorridaCategoria == "CATEGORIA") {
            if (this.attendanceService.categorySelected!!.name != null) {
                val btnText = this.resources.getString(R.string.request)
                val text = "$btnText ${this.attendanceService.categorySelected!!.name}"
                findViewById<Button>(R.id.btnRequest).apply {
                    this.text = text
                }
            }
        }
    }

    /**
     * Writes the preference names on the button. If earlier choices exist, the service callback
     * may also narrow them to the preferences still offered and write the label again.
     */
    fun checkPreferences(){

        // Starts from the current selection. The block at the end of this method writes the label
        // from whatever arrayPrefs holds when that block runs.
        var arrayPrefs:MutableList<PreferenceModel> = attendanceService.selectedPreferences

        // The server is asked only when a previous list exists.
        if(attendanceService.lastPreferencesList.count() > 0) {
            attendanceService.getPreferences(this) { returned ->
                if (returned.success) {
                    if (returned.dataList.count() > 0) {



                        // Keeps only the stored choices that the server still offers.
                        arrayPrefs = attendanceService.filterExistingPreferences(attendanceService.lastPreferencesList)



                        if (arrayPrefs.count() > 0) {
                            // Joins the names with ", ". For example A, B and C become "A, B, C",
                            // and an empty result falls back to the default label.
                            var names = ""
                            for (item in arrayPrefs) {
                                names += item.dsAtendimentoPreferencia

                                if (item != arrayPrefs.last())
                                    names += ", "
                            }
                                findViewById<TextView>(R.id.btnPreferenceText).text = names

                        } else {
                                findViewById<TextView>(R.id.btnPreferenceText).text = resources.getString(R.string.preferences)
                            }

                    } else {
                        // When the server returns no preferences at all, the stored choices are
                        // dropped so the next check skips the server call.
                        attendanceService.lastPreferencesList.clear()
                    }
                }
            }
        }


            // Runs whether or not the server call above was made, so the button always gets a
            // label from this method.
            if (arrayPrefs.count() > 0) {
                var names = ""
                for (item in arrayPrefs) {
                    names += item.dsAtendimentoPreferencia

                    if (item != arrayPrefs.last())
                        names += ", "
                }
                    findViewById<TextView>(R.id.btnPreferenceText).text = names

            } else {
                 findViewById<TextView>(R.id.btnPreferenceText).text = resources.getString(R.string.preferences)
            }

    }


    /**
     * A set schedule shows its date on the button. Categories are reloaded when a destination
     * exists, because createCategoryLayout sends the scheduled date. An unset schedule restores
     * the default label.
     */
    fun checkSchedule(schedule: Boolean){
        if (schedule){

            // Two-digit year on the button. The category request uses a four-digit year instead.
            val sdf = SimpleDateFormat("dd/MM/yy HH:mm")
            findViewById<TextView>(R.id.btnScheduleText).text = sdf.format(attendanceService.scheduledDate)


            if(mapHelper.destinationAddressModel.isSet) {
                checkEstimativeType()
            }

            }else {
            findViewById<TextView>(R.id.btnScheduleText).text = resources.getString(R.string.schedule)
        }
    }

    /**
     * Reloads the category list on a background thread.
     */
    fun checkEstimativeType(){
        doAsync {
            createCategoryLayout()
        }
    }


    /**
     * Asks the service for a fare estimate for the current route. On success it shows the value,
     * stores the value, distance and code on attendanceService for the request, and draws the
     * returned route.
     */
    fun getRouteValue() {



        attendanceService.getEstimatedRate(this, mapHelper) { returned ->
            if (!returned.success) {
                Toast.makeText(this, returned.message, Toast.LENGTH_SHORT).show()
            } else {

                // Only the first entry of dataList is read, as an EstimatedRate.
                val estimatedRate = returned.dataList[0] as EstimatedRate

                val valorMedio = estimatedRate.vlMedioFinal


                // A reply with no average value shows the rate error and changes nothing.
                if (valorMedio == null) {
                    Toast.makeText(this, resources.getString(R.string.error_rate), Toast.LENGTH_SHORT).show()
                    return@getEstimatedRate
                } else {

                    attendanceService.isEstimatedValue = true
                    // A missing currency config falls back to "R$".
                    val _currency = configService.getConfigWithName("moeda_padrao") ?: "R$"

                    // Builds HTML with the value in bold and a trailing asterisk, for example the
                    // estimate label, ": R$ <strong>25,00</strong>*".
                    val valorEstimado = resources.getString(R.string.estimated_value) + ": " + _currency + " <strong>" + valorMedio + "</strong>*"
                    Utils.textViewHtml(findViewById<TextView>(R.id.textEstimativeRate), valorEstimado)
                    attendanceService.estimatedValue = valorMedio
                    attendanceService.estimatedDistance = estimatedRate.nrDistancia
                    attendanceService.cdTaximeterValueEstimated = estimatedRate.cdTaximetroValorEstimado
                    checkEstimativeText(true)
                    // Route comes as "lat,lng;lat,lng;..."
                    if (estimatedRate.dsTrajetoLatLng != "" && estimatedRate.dsTrajetoLatLng != null)
                        mapHelper.setRoutePath(listOf(estimatedRate.dsTrajetoLatLng.split(";").map {
                            val points = it.split(",")
                            LatLng(points[0].toDouble(), points[1].toDouble())
                        }), true)

                }
            }
        }
    }


    /**
     * Asks for vehicles near the origin and draws them with the icon for the vehicle type. It does
     * nothing until the origin has a latitude.
     */
    override fun getVehicle() {

        // lng is force-unwrapped below, so it must be set whenever lat is.
        if (mapHelper.initAddressModel.lat == null)
            return

        val lat = mapHelper.initAddressModel.lat
        val lng = mapHelper.initAddressModel.lng

        val startPoint = LatLng(lat!!,lng!!)



        // The corners lie 1504.52·√2 ≈ 2127.7 m away at bearings 45° and 225°. That is 1504.52 m
        // north-east and south-west, so the search box is a square about 3 km wide centred on the
        // origin.
        val topRight = SphericalUtil.computeOffset(startPoint, 1504.52*sqrt(2.0), 45.0)
        val bottomLeft = SphericalUtil.computeOffset(startPoint, 1504.52*sqrt(2.0), 225.0)
        // Sent as "topLat,topLng;bottomLat,bottomLng", top-right corner first.
        val polygon = "${topRight.latitude},${topRight.longitude};${bottomLeft.latitude},${bottomLeft.longitude}"

        // The jabber id is force-unwrapped. registerJabberId calls getVehicle only after the id is
        // registered.
        val dsJabberID = dataManager.jabberId!!

        val rideInfo = solicitationService.rideInfo

        // The type comes from the current ride first, then from the "tipo_veiculo" config, and
        // otherwise stays "1". This local hides the vehicleType field.
        var vehicleType : String = "1"

        if((rideInfo.cdTipoVeiculo != "") && (rideInfo.cdTipoVeiculo != null)) {
            vehicleType = rideInfo.cdTipoVeiculo!!
        } else {
            val _cdTipoVeiculo = configService.getConfigWithName("tipo_veiculo")
            if (_cdTipoVeiculo != null)
                vehicleType = _cdTipoVeiculo
        }

        // The ride id is sent empty because no ride is tied to this lookup. The branch code and
        // version are literals here, while setSolicitationData takes cdFilial from configService.
        val mapReq = mapOf(
            "dsJabberID" to dsJabberID,
            "nrLatitude" to lat,
            "nrLongitude" to lng,
            "cdCorrida" to "",
            "dsPoligono" to polygon,
            "cdTipoOrigem" to 6,
            "cdVersao" to "6.29",
            "cdFilial" to "133",
            "cdApp" to configService.cdApp,
            "uiAPP" to "YOUR_UI_APP_ID",
            "cdTipoVeiculo" to vehicleType
        )

        val envelope = GenericModel().reqMotoPosicao(mapReq)

        // Runs on a background thread. Type "2" uses the moto icon, "3" the tow truck icon, and
        // any other type the car icon.
        doAsync {
            if (vehicleType == "2")
                mMainPresenter.getVehicles(this@MainActivity, envelope, mapHelper.mMap, icon_moto!!)
            else if (vehicleType == "3")
                mMainPresenter.getVehicles(this@MainActivity, envelope, mapHelper.mMap, icon_tow_truck!!)
            else mMainPresenter.getVehicles(this@MainActivity, envelope, mapHelper.mMap, icon_car!!)
        }

    }

    /**
     * Converts the dp size to pixels and scales the drawable without filtering. An unknown
     * iconName gives resource id 0.
     */
    private fun resizeMapIcons(iconName: String, width: Float, height: Float): Bitmap {
        val imageBitmap =
                BitmapFactory.decodeResource(resources, resources.getIdentifier(iconName, "drawable", packageName))
        return Bitmap.createScaledBitmap(
                imageBitmap, Utils.convertDpToPixel(width, this), Utils.convertDpToPixel(height, this), false)
    }


    fun receivedMessage(body: Serializable) {

        // Only a PushMapper is accepted; any other Serializable makes this cast throw
        // ClassCastException.
        val push: PushMapper = body as PushMapper

        solicitationService.receivedPushMessage(push, this)
    }

    /**
     * Adds the message to the service's chat list and shows the bubble. The bubble stays until it
     * is tapped or step 1 hides it.
     */
    fun newChatMessage(message: ChatModel) {
        solicitationService.arrayChat.add(message)
        findViewById<Button>(R.id.buttonBubbleChat).visibility = View.VISIBLE
    }

    /**
     * Once a new jabber id is registered, vehicles are fetched, since getVehicle reads that id.
     */
    fun registerJabberId(id: String) {
        userService.registerJabberId(id) { newUser ->
            if (newUser.success) {
                getVehicle()
            }
        }
    }

    /**
     * Turns an XML chat-server message into the same PushMapper path that push notifications use.
     */
    fun activitiesXML(body: String) {
        val parserCreator = XmlParserCreator {
            XmlPullParserFactory.newInstance().newPullParser()
        }
        val xml: GsonXml = GsonXmlBuilder().setXmlParserCreator(parserCreator).create()
        // Creates the pull parser through the standard factory and maps the XML onto
        // XmppMsgMapper.
        val model = xml.fromXml(body, XmppMsgMapper::class.java)
        // Keeps the raw XML on the model next to the parsed fields.
        model.cValues = body
        val push = PushMapper(model)
        solicitationService.receivedPushMessage(push, this)
    }

    /**
     * Moves a driver marker from a JSON array of positions. Only the first entry is used, and an
     * empty body is ignored.
     */
    fun updateMarker(body: String) {
        if (body.isEmpty()) {
            return
        }
        try {
            // Any parse error, or an empty array that fails at entries[0], ends in the catch
            // below, which only logs it.
            val entries = Gson().fromJson<Array<XmppMapper>>(
                body, Array<XmppMapper>::class.java
            )
            when {
                // A marker moves only when the first entry has fx or tv equal to 1. For example an
                // entry with fx 1 moves the marker, while fx 0 with tv 0 is ignored.
                entries[0].fx == 1 || entries[0].tv == 1 -> {
                    val model = CarMarkerModel(
                        mapOf(
                            "lat" to entries[0].lt,

                            "lng" to entries[0].lg,

                            "cp" to entries[0].cp,

                            "cf" to entries[0].cf,

                            "cs" to entries[0].cs,

                            "fx" to entries[0].fx,

                            "tv" to entries[0].tv,

                            "statusType" to (entries[0].st ?: "")
                        )
                    )
                    // A non-empty tv on the model replaces the vehicleType field, so it picks the
                    // icon for this marker and later ones.
                    if (model.tv != "" && model.tv != null) {
                        vehicleType = model.tv
                    }

                    // Skips the move while the presenter is not yet set.
                    if (this::mMainPresenter.isInitialized)
                        when (vehicleType) {
                            "2" ->
                                mMainPresenter.moveMarker(mapHelper.mMap, model, icon_moto!!)
                            "3" ->
                                mMainPresenter.moveMarker(mapHelper.mMap, model, icon_tow_truck!!)
                            else ->
                                mMainPresenter.moveMarker(mapHelper.mMap, model, icon_car!!)
                        }
                }
                else -> {
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error $e")
        }
    }

    /**
     * Asks the presenter for the categories offered on this route at the chosen time. setupStepTwo
     * and checkEstimativeType call it on a background thread.
     */
    fun createCategoryLayout() {
        val user = dataManager.getDataLoginModel()
        val destAddr = mapHelper.destinationAddressModel
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm")
        // Uses the current time unless a schedule is set, in which case the scheduled date is the
        // reference.
        var dt = Date()
        if (attendanceService.isSchedule) {
            dt = attendanceService.scheduledDate
        }
        val formattedDate = sdf.format(dt)

        // Without a destination, both destination coordinates are sent as 0.
        val envelope =
            GenericModel()
                .getAtendimentoCategoria(
                    mapOf(
                        "cdPessoaUsuario" to user.id,
                        "cdPessoaCliente" to user.pessoaCliente,
                        "cdPessoaAutorizado" to user.pessoaAutorizado,
                        "cdTipoOrigem" to 6,
                        "cdFilial" to "133",
                        "nrLatOrigem" to mapHelper.initAddressModel.lat,
                        "nrLngOrigem" to mapHelper.initAddressModel.lng,
                        "nrLatDestino" to
                                when {
                                    destAddr.isSet -> {
                                        destAddr.lat
                                    }
                                    else -> 0
                                },
                        "nrLngDestino" to
                                when {
                                    destAddr.isSet -> {
                                        destAddr.lng
                                    }
                                    else -> 0
                                },
                        "nrVersao" to "6.29",
                        "dtReferencia" to formattedDate
                    )
                )

        mMainPresenter.getCategories(envelope, this, dataManager)
    }

    /**
     * Copies the address rules from the config. A missing key keeps the default: number required,
     * reference asked, destination and reference not required.
     */
    private fun getConfigurations() {
        // Cleared first, so startRideRequest calls this only once per activity.
        getConfigurations = false

        // Each value is parsed with toBoolean, so anything other than "true" turns the rule off.
        configService.getConfigWithName("numero_obrigatorio")?.let {
            requiredNumber = it.toBoolean()
        }
        configService.getConfigWithName("destino_obrigatorio")?.let {
            requiredDestination = it.toBoolean()
        }
        configService.getConfigWithName("pede_referencia")?.let {
            askReference = it.toBoolean()
        }
        configService.getConfigWithName("referencia_obrigatoria")?.let {
            requiredReference = it.toBoolean()
        }
    }

    /** Start ride */
    private fun startRideRequest() {
        // Each pass stops at the first check that needs input: login, name and phone, payment,
        // house number, destination, reference, fixed price, classificator, contract and survey.
        // It sends only when every check passes. Checks that are already passed are skipped
        // through their verify flags and referenceAsked.
        if (!dataManager.loggedInMode!!) {
            openLoginActivity()
        } else {
            // The config rules are read on the first request only.
            if (getConfigurations) {
                getConfigurations()
            }
            // A user with an empty or null name or mobile number is sent to the profile screen
            // instead.
            val user = dataManager.getDataLoginModel()
            /** If user has a name and a phone number */
            if (user.nome != "" && user.celular != "" && user.nome != null && user.celular != null) {
                /* If customer has already selected a payment method */
                if (attendanceService.selectedPayment == null) {
                    // The payment screen's result only refreshes the button, so the user taps
                    // request again afterwards.
                    Toast.makeText(this, resources.getString(R.string.select_payment), Toast.LENGTH_SHORT).show()
                    openPayments()
                } else {
                    /* If number is required */
                    if (requiredNumber) {
                        // An empty or null number opens the edit screen for the origin when
                        // numbers are required.
                        if (mapHelper.initAddressModel.number == "" || mapHelper.initAddressModel.number == null) {
                            Toast.makeText(this, resources.getString(R.string.number_required), Toast.LENGTH_SHORT).show()
                            openAddressEditModal(mapHelper.initAddressModel)
                            return
                        }
                    }
                    /* If destination is required */
                    when {
                        (requiredDestination || attendanceService.categorySelected?.StObrigaDestino == 1) && !mapHelper.destinationAddressModel.isSet -> {
                            // A destination is needed when the config requires it or when the
                            // selected category has StObrigaDestino set to 1.
                            Toast.makeText(this, resources.getString(R.string.enter_destination), Toast.LENGTH_SHORT).show()
                            openAddressModal(mapHelper.destinationAddressModel)
                            return
                        }
                    }
                    /* If reference is required */
                    when {
                        (askReference || requiredReference) && !referenceAsked -> {
                            // The dialog shows only when the reference is exactly "". A null
                            // reference does not equal "", so it skips the dialog.
                            if (mapHelper.initAddressModel.reference == "") {
                                dialogReference()
                                return
                            }
                        }
                    }

                    /* Verify if fixed prices should be notified */
                    when {
                        // The terms dialog shows only when the selected category has non-empty
                        // fixed-price terms and the check is still pending.
                        verifyFixedPrice && attendanceService.categorySelected != null && attendanceService.categorySelected?.DsPrecoFechadoTermo ?: "" != "" -> {
                            dialogFixedPrice(attendanceService.categorySelected?.DsPrecoFechadoTermo ?: "")
                            return
                        }
                    }

                    /* Verify classificator */
                    when {
                        // A payment that needs classificators opens their page with contract "0".
                        verifyClassificator && attendanceService.selectedPayment!!.stClassificador == "1" -> {
                            openClassificatorsPage("0")
                            return
                        }
                    }

                    /* Verify if contract number is required */
                    when {
                        // Also gated on verifyClassificator. A stored contract of "0" asks the
                        // user for a number; any other stored number goes straight to the
                        // classificators with it.
                        verifyClassificator && attendanceService.selectedPayment!!.stContrato == 1 -> {

                            val contractNumber = attendanceService.selectedPayment!!.nrContrato
                            if (contractNumber == "0") {
                                dialogContractNumber()
                            } else {
                                openClassificatorsPage(contractNumber)
                            }
                            return
                        }
                    }

                    /* Set survey */
                    uiSurvey = ""

                    /* Verify if category survey is required */
                    if (verifySurvey) {
                        // The survey result path calls setSolicitationData directly instead of
                        // coming back here, so this check does not repeat.
                        when {
                            attendanceService.categorySelected != null && attendanceService.categorySelected?.CdEnquete != null -> {
                                checkCategorySurvey()
                                return
                            }
                        }
                    }

                    /* Final verifications done, set the request */
                    setSolicitationData()
                }
            } else {
                // Reached when the name or phone is missing.
                openPersonalInf()
            }
        }
    }

    /**
     * Loads the category's survey and hands the filled service to the application object for
     * SurveyActivity to read. A failure only shows the message.
     */
    private fun checkCategorySurvey() {
        val surveyService = SurveyService(dataManager)
        // Reached only when the category has a CdEnquete, so the two force-unwraps hold on that
        // path.
        val cdEnquete = attendanceService.categorySelected!!.CdEnquete!!
        surveyService.getSurvey(cdEnquete) { returned ->
            if (!returned.success) {
                Toast.makeText(this@MainActivity, returned.message, Toast.LENGTH_SHORT).show()
            } else {
                surveyService.setSurveyArray(returned.dataList!!)
                val application = application as MvpApp
                application.setSurveyService(surveyService)
                val i = Intent(this@MainActivity, SurveyActivity::class.java)
                startActivityForResult(i, REQUEST_SURVEY_RESULTS_CODE)
            }
        }
    }

    /**
     * Manual entry used when the next button finds neither an origin address nor a device
     * location.
     */
    private fun dialogAddress() {
        // Cria o layout do dialog utilizando o arquivo XML
        // "form_address_not_found", permitindo entrada manual de endereço
        // quando o mesmo não for localizado automaticamente.
        val inflater = layoutInflater
        // Inflated without a parent because the dialog hosts the view.
        val view = inflater.inflate(R.layout.form_address_not_found, null)

        // Recupera os campos de entrada presentes no dialog
        val etAddress = view.findViewById<EditText>(R.id.editTextAddress)
        val etNumber = view.findViewById<EditText>(R.id.editTextNumber)

        // Solicita foco inicial para o campo de endereço
        etAddress.requestFocus()

        // Obtém o gerenciador do teclado virtual
        val imm =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Força a exibição imediata do teclado
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)

        // Oculta o teclado ao pressionar ENTER no campo de número
        etNumber.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
            false
        }

        // Recupera textos exibidos no dialog
        val title = resources.getString(R.string.address_not_found)
        val message = resources.getString(R.string.address_not_found_text)
        val confirm = resources.getString(R.string.change)
        val cancel = resources.getString(R.string.cancel)

        // ======================================================================
        // EXIBE O DIALOG PERSONALIZADO
        // ======================================================================
        Utils.showViewDialog(
            this,                                   // Contexto atual
            title,                                  // Título
            message,                                // Mensagem
            R.drawable.ic_warning_black_24dp,     // Ícone
            view,                                   // Layout customizado
            confirm,                                // Botão confirmar
            cancel,                                 // Botão cancelar

            // Método executado ao confirmar
            {
                // An empty street only shows a toast; the address is not changed and step 2 is not
                // entered.
                if (etAddress.text.toString() == "") {

                    // Mensagem de validação
                    Toast.makeText(
                        this@MainActivity,
                        resources.getString(R.string.all_required),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {

                    // Realiza validação do endereço informado
                    verifyAddressDialog(
                        etAddress.text.toString(),
                        etNumber.text.toString()
                    )
                }

                // Oculta o teclado virtual
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            },

            // Método executado ao cancelar: oculta o teclado virtual
            {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        )
    }

    /**
     * Stores the typed street and number on the origin model and opens step 2 with no geocode
     * lookup. An empty number is stored as "", so a request that needs numbers later opens the
     * edit screen.
     */
    private fun verifyAddressDialog(address: String, number: String?) {

        // Monta o endereço completo concatenando:
        // rua + número, quando o número existir
        var completeAddress = address

        if (number != null && number != "") {

            // Exemplo:
            // "Avenida Central" + ", 123"
            completeAddress += ", $number"
        }

        // Atualiza o objeto de endereço inicial
        mapHelper.initAddressModel.place =
            address // Somente o nome da rua
        mapHelper.initAddressModel.number =
            number // Número do endereço
        mapHelper.initAddressModel.completeAddress =
            completeAddress // Endereço formatado
        mapHelper.initAddressModel.source =
            "N" // Origem informada manualmente
        mapHelper.initAddressModel.type =
            "init" // Tipo inicial
        // A typed street has no coordinates of its own, so the pickup is the point under the
        // centre pin, where a geocoded address would have been looked up.
        val center = mapHelper.mMap.cameraPosition.target
        // The centre pin's position becomes the pickup coordinates.
        mapHelper.initAddressModel.lat = center.latitude
        mapHelper.initAddressModel.lng = center.longitude

        // Avança para a segunda etapa da interface
        setupStep("2")
    }

    /**
     * Asks once for a landmark for the origin. The body shows the full address, then ". " and a
     * line break, then the add-reference text.
     */
    private fun dialogReference() {

        // ======================================================================
        // CARREGA O LAYOUT
        // ======================================================================

        // Cria o inflater responsável por transformar o XML em objetos visuais
        val inflater = layoutInflater

        // Carrega o layout XML "form_reference"
        val view =
            inflater.inflate(
                R.layout.form_reference,
                null
            )

        // Recupera o endereço inicial selecionado pelo usuário
        val completeAddress =
            mapHelper.initAddressModel.completeAddress

        // Recupera o campo de texto presente no dialog
        val editText =
            view.findViewById<EditText>(
                R.id.editText
            )

        // ======================================================================
        // CONFIGURA O FOCO INICIAL
        // ======================================================================

        // Solicita foco inicial ao campo
        editText.requestFocus()

        // Obtém o gerenciador do teclado virtual
        val imm =
            getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager

        // Força abertura imediata do teclado
        imm.toggleSoftInput(
            InputMethodManager.SHOW_FORCED,
            1
        )

        // ======================================================================
        // CONFIGURA AÇÃO DE TECLADO
        // ======================================================================

        // Oculta o teclado ao pressionar ENTER
        editText.setOnKeyListener { _, keyCode, event ->
            if (
                keyCode == KeyEvent.KEYCODE_ENTER &&
                event.action == KeyEvent.ACTION_DOWN
            ) {
                imm.hideSoftInputFromWindow(
                    view.windowToken,
                    0
                )
            }
            false
        }

        // ======================================================================
        // TEXTOS DO DIALOG
        // ======================================================================

        // Recupera textos configurados nos arquivos strings.xml
        val title =
            resources.getString(
                R.string.confirm_address
            )

        // Concatena endereço com instrução adicional
        val body =
            completeAddress +
                    ". \n" +
                    resources.getString(
                        R.string.add_reference
                    )

        val confirm =
            resources.getString(
                R.string.confirm
            )

        val cancel =
            resources.getString(
                R.string.cancel
            )

        // ======================================================================
        // EXIBE O DIALOG PERSONALIZADO
        // ======================================================================

        Utils.showViewDialog(

            // Contexto atual
            this,

            // Título
            title,

            // Corpo
            body,

            // Ícone
            R.drawable.ic_warning_black_24dp,

            // Layout customizado
            view,

            // Botão confirmar
            confirm,

            // Botão cancelar
            cancel,

            // ==============================================================
            // ACTION CONFIRM
            // ==============================================================

            {
                // Recupera indicador de obrigatoriedade da referência
                val requiredReference =
                    this@MainActivity.requiredReference

                // Valida preenchimento obrigatório
                if (
                    requiredReference &&
                    editText.text.toString() == ""
                ) {

                    // Exibe mensagem de validação
                    Toast.makeText(
                        this@MainActivity,
                        resources.getString(
                            R.string.reference_required
                        ),
                        Toast.LENGTH_SHORT
                    ).show()

                } else {

                    // Marca que a referência foi solicitada
                    referenceAsked = true

                    // Atualiza o modelo de endereço inicial
                    // The reference is written before startRideRequest so the request reads the
                    // new value. When a reference is not required, an empty field is stored as ""
                    // and the request still goes ahead.
                    mapHelper.initAddressModel
                        .reference =
                        editText.text.toString()

                    // Continua o fluxo da solicitação
                    startRideRequest()
                }

                // Oculta o teclado
                imm.hideSoftInputFromWindow(
                    view.windowToken,
                    0
                )
            },

            // ==============================================================
            // ACTION CANCEL
            // ==============================================================

            {
                // Marca que a referência será ignorada
                referenceAsked = false

                // Oculta o teclado
                imm.hideSoftInputFromWindow(
                    view.windowToken,
                    0
                )
            }
        )
    }

    /**
     * Shows the category's fixed-price terms as HTML in a custom view, with an empty body text.
     * Confirming resumes the request with the terms accepted, and cancelling keeps the check
     * pending.
     */
    private fun dialogFixedPrice(message: String) {

        // ======================================================================
        // CARREGA O LAYOUT
        // ======================================================================

        // Obtém o inflater responsável por inflar o XML
        val inflater = layoutInflater

        // Carrega o layout "form_text"
        val view =
            inflater.inflate(
                R.layout.form_text,
                null
            )

        // Recupera o TextView principal do formulário
        val textView =
            view.findViewById<TextView>(
                R.id.textViewForm
            )

        // Define o conteúdo HTML da mensagem recebida
        Utils.textViewHtml(
            textView,
            message
        )

        // ======================================================================
        // TEXTOS DO DIALOG
        // ======================================================================

        // Título principal
        val title =
            resources.getString(
                R.string.attention
            )

        // Texto botão confirmar
        val confirm =
            resources.getString(
                R.string.confirm
            )

        // Texto botão cancelar
        val cancel =
            resources.getString(
                R.string.cancel
            )

        // ======================================================================
        // EXIBE O DIALOG PERSONALIZADO
        // ======================================================================

        Utils.showViewDialog(

            // Contexto atual
            this,

            // Título
            title,

            // Corpo
            "",

            // Ícone
            R.drawable.ic_warning_black_24dp,

            // Layout customizado
            view,

            // Botão confirmar
            confirm,

            // Botão cancelar
            cancel,

            // ==============================================================
            // ACTION CONFIRM
            // ==============================================================

            {
                // Remove a marcação de preço fixo
                verifyFixedPrice = false

                // Habilita verificação de duplicidade
                verifyDuplicity = true

                // Continua a solicitação da corrida
                startRideRequest()
            },

            // ==============================================================
            // ACTION CANCEL
            // ==============================================================

            {
                // Mantém a validação de preço fixo ativa
                this.verifyFixedPrice =
                    true
            }
        )
    }

    /**
     * Asks for a contract number in the same single-field layout the reference dialog uses.
     * Confirming passes the text to validContractNumber.
     */
    private fun dialogContractNumber() {

        // ======================================================================
        // CARREGA O LAYOUT
        // ======================================================================

        // Obtém o inflater responsável por inflar o XML
        val inflater = layoutInflater

        // Reutiliza o layout genérico "form_reference"
        val view =
            inflater.inflate(
                R.layout.form_reference,
                null
            )

        // Recupera o campo de texto
        val editText =
            view.findViewById<EditText>(
                R.id.editText
            )

        // ======================================================================
        // CONFIGURA O FOCO INICIAL
        // ======================================================================

        // Solicita foco inicial ao campo
        editText.requestFocus()

        // Obtém o gerenciador do teclado virtual
        val imm =
            getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager

        // Força abertura imediata do teclado
        imm.toggleSoftInput(
            InputMethodManager.SHOW_FORCED,
            1
        )

        // ======================================================================
        // TEXTOS DO DIALOG
        // ======================================================================

        // Recupera textos localizados
        val title =
            resources.getString(
                R.string.contract_number
            )

        // Only the title, body and button texts differ from the reference dialog.
        val body =
            resources.getString(
                R.string.enter_contract_number
            )

        val confirm =
            resources.getString(
                R.string.submit
            )

        val cancel =
            resources.getString(
                R.string.cancel
            )

        // ======================================================================
        // EXIBE O DIALOG PERSONALIZADO
        // ======================================================================

        Utils.showViewDialog(

            // Contexto atual
            this,

            // Título
            title,

            // Corpo
            body,

            // Ícone
            R.drawable.ic_warning_black_24dp,

            // Layout customizado
            view,

            // Botão confirmar
            confirm,

            // Botão cancelar
            cancel,

            // ==============================================================
            // ACTION CONFIRM
            // ==============================================================

            {
                // Recupera indicador de obrigatoriedade
                val requiredReference =
                    this@MainActivity.requiredReference

                // Valida preenchimento obrigatório
                if (
                    requiredReference &&
                    editText.text.toString() == ""
                ) {

                    // Exibe mensagem de validação
                    Toast.makeText(
                        this@MainActivity,
                        resources.getString(
                            R.string.contract_number_required
                        ),
                        Toast.LENGTH_SHORT
                    ).show()

                } else {

                    // Valida o número do contrato informado
                    validContractNumber(
                        editText.text
                            .toString()
                    )
                }

                // Oculta o teclado
                imm.hideSoftInputFromWindow(
                    view.windowToken,
                    0
                )
            },

            // ==============================================================
            // ACTION CANCEL
            // ==============================================================

            {
                // Oculta o teclado
                imm.hideSoftInputFromWindow(
                    view.windowToken,
                    0
                )
            }
        )
    }

    /**
     * Validates the number with the payment's code while the loading dialog shows. A failure shows
     * the message. A reply of "1" sends the number on to the classificator page. Any other success
     * stores the contract, skips classificators, and resends with the duplicate flag set as
     * already checked.
     */
    private fun validContractNumber(contractNumber: String) {

        // Exibe indicador de carregamento durante a validação
        dialogLoading.show()

        // Recupera a forma de pagamento atualmente selecionada
        val selectedPayment =
            attendanceService.selectedPayment!!

        // Executa a validação do contrato através do serviço de solicitação
        solicitationService.validContractNumber(
            this,                           // Contexto atual
            contractNumber,                 // Número informado pelo usuário
            selectedPayment.cdFormaPagamento // Código da forma de pagamento
        ) { returned ->

            // Oculta o indicador de carregamento
            dialogLoading.hide()

            // Reinicia variável responsável pelo contrato selecionado
            selectedContract = ""

            // Caso a validação falhe
            if (!returned.success) {

                // Exibe mensagem retornada pelo serviço
                Toast.makeText(
                    this@MainActivity,
                    returned.message,
                    Toast.LENGTH_SHORT
                ).show()

            } else if (returned.data == "1") {

                // Caso o retorno seja "1", redireciona o usuário
                // para seleção de classificadores
                openClassificatorsPage(
                    contractNumber
                )

            } else {

                // Define o contrato como válido
                selectedContract =
                    contractNumber

                // Ignora validação de classificadores nesta etapa
                verifyClassificator = false

                // Ignora validação de duplicidade nesta etapa
                verifyDuplicity = false

                // Inicia a solicitação da corrida
                startRideRequest()
            }
        }
    }

    /**
     * Stores the number so it goes out as nrContrato, then waits for RESULT_CLASSIFICATORS_CODE,
     * which calls setClassificators.
     */
    private fun openClassificatorsPage(contractNumber: String) {

        // Armazena temporariamente o número do contrato informado
        selectedContract = contractNumber

        // Abre a Activity responsável pela seleção de classificadores
        startActivityForResult(
            Intent(
                this,
                ClassificatorsActivity::class.java
            ),
            REQUEST_CLASSIFICATORS_CODE
        )
    }

    // Builds the ride request payload and sends it unless a request is already running.
    private fun setSolicitationData() {
        // With authorizations present, the model from setClassificators is kept so they are sent.
        if(solicitationService.autorizationCount == 0){
            objectSolicitation = SolicitationModel()
        }
        // Fills the model in four parts: personal, address, preference and internal data. It sends
        // only when no request is already running.
        val dataLogin = dataManager.getDataLoginModel()
        // The device's ANDROID_ID is sent in the nrIMEI field.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        // TelephonyManager is used only when the matching permission is granted; without it both
        // values below stay "".
        val tmService = application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var phoneNumber = ""
        val gsmSIMSerial: String
        // The line number is read only with READ_PHONE_NUMBERS and a non-null value.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED && tmService != null && tmService.line1Number != null) {
            phoneNumber = tmService.line1Number
        }
        // The SIM serial is read only below API 29 with READ_PHONE_STATE; on newer versions it is
        // always "".
        gsmSIMSerial = if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && tmService != null && tmService.simSerialNumber != null) {
            tmService.simSerialNumber
        } else {
            ""
        }

        // The jabber id is force-unwrapped and must be registered before a request.
        val personalData = mapOf(
            Pair("cdPessoaUsuario", dataLogin.id),
            Pair("cdPessoaCliente", dataLogin.pessoaCliente),
            Pair("dsUsuario", dataLogin.email),
            Pair("nrTelefone", dataLogin.celular),
            Pair("dsNomePassageiro", dataLogin.nome),
            Pair("nrTelefoneReal", phoneNumber),
            Pair("dsDadosTelefone", ""),
            Pair("nrIMEI", androidId),
            Pair("nrTelefoneSim", gsmSIMSerial),
            Pair("cdTipoPlataforma", 2),
            Pair("dsJIDUsuario", dataManager.jabberId!!)
        )
        // The maps are cast to Map<String, Any> for the model's setters, even though some values
        // can be null.
        objectSolicitation.setPersonalData(personalData as Map<String, Any>)

        val initAddressModel = mapHelper.initAddressModel
        val destinationAddressModel = mapHelper.destinationAddressModel

        // Without a place, the street comes from the full address. "Rua A, 100 - Centro" gives
        // "Rua A", "Rua B - Centro" gives "Rua B", and text with no " - " is used whole.
        var dsLogradouroOrigem = initAddressModel.place

        if (dsLogradouroOrigem == null || dsLogradouroOrigem == "") {
            if (initAddressModel.completeAddress.contains(" - ")) {
                val complement = initAddressModel.completeAddress.split(" - ")
                dsLogradouroOrigem = if (complement[0].contains(",")) {
                    complement[0].split(",")[0]
                } else {
                    complement[0]
                }
            } else {
                dsLogradouroOrigem = initAddressModel.completeAddress
            }
        }

        // The device position is sent as "" when unknown. Without a destination, the destination
        // coordinates are 0 and its text fields "".
        val addressData = mapOf(
            Pair("dsLogradouroOrigem", dsLogradouroOrigem),
            Pair("nrLatitudeOrigem", initAddressModel.lat),
            Pair("nrLongitudeOrigem", initAddressModel.lng),
            Pair("dsNumeroOrigem", initAddressModel.number),
            Pair("dsBairroOrigem", initAddressModel.neighborhood),
            Pair("nrCepOrigem", initAddressModel.zipCode),
            Pair("dsCidadeOrigem", initAddressModel.city),
            Pair("dsReferenciaOrigem", initAddressModel.reference),
            Pair("nrLatitudeReal", if (mapHelper.isCurrentLocationInitialized) mapHelper.currentLocation.latitude else ""),
            Pair("nrLongitudeReal", if (mapHelper.isCurrentLocationInitialized) mapHelper.currentLocation.longitude else ""),
            Pair("dsLogradouroDestino", if (destinationAddressModel.isSet) destinationAddressModel.completeAddress else ""),
            Pair("nrLatitudeDestino", if (destinationAddressModel.isSet) destinationAddressModel.lat else 0),
            Pair("nrLongitudeDestino", if (destinationAddressModel.isSet) destinationAddressModel.lng else 0),
            Pair("dsCidadeDestino", if (destinationAddressModel.isSet) destinationAddressModel.city else ""),
            Pair("dsBairroDestino", if (destinationAddressModel.isSet) destinationAddressModel.neighborhood else ""),
            Pair("dsSourceOrigem", initAddressModel.source),
            Pair("dsSourceDestino", if (destinationAddressModel.isSet) destinationAddressModel.source else "")
        )
        objectSolicitation.setAddressData(addressData as Map<String, Any>)

        // The schedule is split into a "dd/MM/yyyy" date and an "HH:mm" time.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy")
        val hourFormat = SimpleDateFormat("HH:mm")

        var preferencesString = attendanceService.getPreferencesString()
        var estimatedValue = attendanceService.estimatedValue
        var estimatedDistance = attendanceService.estimatedDistance
        var cdTaximeterValueEstimated = attendanceService.cdTaximeterValueEstimated
        // A selected category's estimate replaces the value, distance and code stored by
        // getRouteValue.
        val category = attendanceService.categorySelected
        if (category != null) {
            estimatedValue = category.VlEstimado
            estimatedDistance = category.VlDistancia
            cdTaximeterValueEstimated = category.CdTaximetroValorEstimado
        }

        // selectedPayment is force-unwrapped. startRideRequest reaches here only after a payment
        // is chosen.
        val preferenceData = mapOf(
            Pair("cdAtendimentoCategoria", attendanceService.cdCategorySelected),
            Pair("cdFormaPagamento", attendanceService.selectedPayment!!.cdFormaPagamento),
            Pair("stAgendamento", if (attendanceService.isSchedule) 1 else 0),
            Pair("dtAgenda", if (attendanceService.isSchedule) dateFormat.format(attendanceService.scheduledDate) else ""),
            Pair("hrAgenda", if (attendanceService.isSchedule) hourFormat.format(attendanceService.scheduledDate) else ""),
            Pair("stFavorito", initAddressModel.favorite),
            Pair("dsFavoritoApelido", initAddressModel.nickname),
            Pair("cdAtendimentoPreferencia", preferencesString),
            Pair("vlEstimado", estimatedValue),
            Pair("vlDistancia", estimatedDistance),
            Pair("nrContrato", selectedContract),
            Pair("nrAutorizacao", solicitationService.autorizationCount),
            Pair("cdTaximetroValorEstimado", cdTaximeterValueEstimated)
        )
        objectSolicitation.setPreferenceData(preferenceData as Map<String, Any>)

        // verifyDuplicity true sends 0 and false sends 1. The dialogs clear it when the user has
        // already seen a duplicate or a valid contract.
        val dataInternal = mapOf(
            Pair("dsHashIns", uniqueHash),
            Pair("stVerificadoDuplicidade", if (verifyDuplicity) 0 else 1),
            Pair("nrVersaoApp", "6.29"),
            Pair("cdFilial", configService.cdFilial),
            Pair("cdApp", configService.cdApp),
            Pair("uiEnqueteRegistro", uiSurvey)
        )
        objectSolicitation.setInternalData(dataInternal as Map<String, Any>)

        // The model is rebuilt even when a request is already running, but only the first call
        // sends it.
        if (isSolicitationRunning) return

        // Set before the loading dialog and the send; checkRequestReturn clears it.
        isSolicitationRunning = true
        dialogLoading.show()
        solicitationService.requestRide(objectSolicitation, this::checkRequestReturn)
    }

    override fun errorResponse(msg: String) {
    }

    /**
     * Handles the request reply. Any failure, and any status other than "2", resets every check so
     * the next request starts from scratch. Status "2" keeps the current state so the
     * existing-ride dialog can resend.
     */
    fun checkRequestReturn(returned: ReturnModel) {
        dialogLoading.dismiss()
        isSolicitationRunning = false

        // A transport or server failure resets the state and only shows the message.
        if (!returned.success) {
            verifyClassificator = true
            selectedContract = ""
            verifyFixedPrice = true
            verifyDuplicity = true
            verifySurvey = true
            objectSolicitation = SolicitationModel()
            Toast.makeText(
                    this,
                    returned.message,
                    Toast.LENGTH_SHORT
            ).show()
        } else {
            // Only the first entry of dataList is read, as a GenericModel.
            val model: GenericModel = returned.dataList[0] as GenericModel
            if (model.status != "2") {
                verifyClassificator = true
                verifySurvey = true
                selectedContract = ""
                verifyFixedPrice = true
                verifyDuplicity = true
                objectSolicitation = SolicitationModel()
            }

            // Saves both addresses to the history on a background thread for every successful
            // reply, whatever its status.
            doAsync { userService.setAddressHistoric(mapHelper.initAddressModel, mapHelper.destinationAddressModel) }

            // "0" shows the message, "32" shows a dialog and returns to step 1, "2" asks about the
            // ride already open, and "3" does nothing. Any other status counts as accepted.
            when (model.status) {
                "0" -> {
                    Toast.makeText(this, model.msg, Toast.LENGTH_SHORT)
                            .show()
                    return
                }

                "32" -> {
                    Utils.showBasicDialog(
                            this,
                            getString(R.string.attention),
                            model.msg
                    ) {
                        setupStep("1")
                    }
                    return
                }

                "2" -> {
                    // Keeps classificators skipped so that requesting anew from the dialog does
                    // not ask for them again.
                    verifyClassificator = false
                    dialogRunningRide(model.msg, model.id)
                    return
                }

                "3" -> return

                else -> {
                    Toast.makeText(
                            this,
                            getString(R.string.successfully_registered),
                            Toast.LENGTH_SHORT
                    ).show()

                    menuHelper.updateMenus()
                    // A scheduled ride returns to step 1 once its dialog closes; an immediate ride
                    // switches to following it by the returned id.
                    if (attendanceService.isSchedule) {
                        Utils.showBasicDialog(
                                this,
                                getString(R.string.successfully_scheduled),
                                getString(R.string.successfully_scheduled_text)
                        ) {
                            setupStep("1")
                        }
                    } else {
                        Utils.showBasicDialog(
                                this,
                                getString(R.string.successfully_registered),
                                getString(R.string.successfully_registered_text),
                                {}
                        )
                        followRide(model.id)
                    }
                }
            }
        }
    }

    /**
     * Shows the ride that is already open and offers to request a new one or to follow the current
     * one.
     */
    fun dialogRunningRide(message: String, id: String) {
        // Message fields: status|initial|destination|date
        // Padded so a message with fewer fields shows them empty instead of throwing.
        val array = (message + "|||").split("|")
        // For example "A|B||C" becomes ["A","B","","C","","",""], so the destination line is left
        // out and C is shown as the date.
        var body = getString(R.string.already_have_ride) + ": \n"
        body += getString(R.string.initial) + ": " + array[1] + "\n"

        if (array[2] != "") {
            body += getString(R.string.destination) + ": " + array[2] + "\n"
        }

        body += getString(R.string.date) + ": " + array[3] + "\n"
        body += "Status: " + array[0] + "\n"
        body += getString(R.string.request_new_or_view) + "\n"

        // No custom view is passed, so only the body text shows.
        Utils.showViewDialog(
                this,
                getString(R.string.attention),
                body,
                R.drawable.ic_warning_black_24dp,
                null,
                getString(R.string.request_new),
                getString(R.string.to_current),
                {
                    // Requesting anew skips the fixed-price terms and sends with the duplicate
                    // flag set as checked.
                    verifyFixedPrice = false
                    verifyDuplicity = false
                    startRideRequest()
                },
                {
                    // Following the current ride resets the checks and switches to step 3 for the
                    // returned id.
                    verifyClassificator = true
                    verifySurvey = true
                    selectedContract = ""
                    verifyFixedPrice = true
                    verifyDuplicity = true
                    followRide(id)
                }
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the call permission request is handled; the call starts when the first result is a
        // grant.
        if (requestCode == REQUEST_CALL_PHONE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCall()
            }
        }
    }

    // Step by step actions
    override fun setupStep(step: String) {
        // The previous step is saved before the switch. A step other than "1", "2" or "3" changes
        // currentStep without touching the layout.
        lastStep = currentStep

        currentStep = step
        when (currentStep) {
            "1" -> setupStepOne()
            "2" -> setupStepTwo()
            "3" -> setupStepThree()
        }
    }

    /**
     * Hides the chat bubble and the estimate before the presenter lays out step 1.
     */
    private fun setupStepOne() {
        val btnChat = findViewById<Button>(R.id.buttonBubbleChat)
        btnChat.visibility = View.GONE

        checkEstimativeText(false)

        mMainPresenter.setupStepOne(this)
    }

    /**
     * Each visit to step 2 clears the running flag, makes a new request hash, resets the reference
     * prompt and reloads categories on a background thread.
     */
    private fun setupStepTwo() {
        isSolicitationRunning = false

        // A new hash per visit makes resends within one visit share a key, while separate visits
        // get different ones.
        uniqueHash = Utils.randomString(32)

        mMainPresenter.setupStepTwo(this, mapHelper.initAddressModel)

        val button = findViewById<Button>(R.id.btnRequest)
        button.text = getString(R.string.request_taxi)

        referenceAsked = false

        doAsync {
            createCategoryLayout()
        }
    }

    /**
     * The ride-following layout is left entirely to the presenter.
     */
    private fun setupStepThree() {
        mMainPresenter.setupStepThree(this)
    }

    /**
     * Places the driver call through an HTTP service set in the config. It fills the client phone,
     * the driver phone and the token into the configured URL and reports any error code from the
     * JSON reply.
     */
    private fun makeCallApi() {
        val that = this
        val phoneNumber = solicitationService.rideInfo.nrTelefone
        val clientPhone = dataManager.getDataLoginModel().celular
        var urlIntegration = ""
        var paramPhoneClient = ""
        var paramPhoneDriver = ""
        var paramToken = ""
        var token = ""

        // All five config values must be non-empty; otherwise a toast shows and nothing is sent.
        val aux = configService.getConfigWithName("url_api_ligacao")
        if (aux != null) urlIntegration = aux

        var setting = configService.getConfigWithName("param_tel_passageiro_api_ligacao")
        if (setting != null) paramPhoneClient = setting

        setting = configService.getConfigWithName("param_tel_motorista_api_ligacao")
        if (setting != null) paramPhoneDriver = setting

        setting = configService.getConfigWithName("param_token_api_ligacao")
        if (setting != null) paramToken = setting

        setting = configService.getConfigWithName("token_api_ligacao")
        if (setting != null) token = setting

        if (urlIntegration.isEmpty() || paramPhoneClient.isEmpty() || paramPhoneDriver.isEmpty() ||
                paramToken.isEmpty() || token.isEmpty()) {
            Toast.makeText(that, "Integração não foi configurada corretamente", Toast.LENGTH_LONG).show()
            return
        }

        // Each "name=" in the URL gets its value appended, so "cli=" becomes "cli=" followed by
        // the client's phone. A name that does not appear leaves the URL unchanged.
        urlIntegration = urlIntegration.replace("$paramPhoneClient=", "$paramPhoneClient=$clientPhone")
        urlIntegration = urlIntegration.replace("$paramPhoneDriver=", "$paramPhoneDriver=$phoneNumber")
        urlIntegration = urlIntegration.replace("$paramToken=", "$paramToken=$token")
        // Unescapes "&amp;" so the query parameters are separated by plain ampersands.
        urlIntegration = urlIntegration.replace("&amp;", "&")

        Toast.makeText(applicationContext, that.getString(R.string.calling_driver), Toast.LENGTH_LONG).show()

        // The response is parsed as JSON on the main thread. A "code" other than "200" shows the
        // reply's "error_description" when it is non-empty.
        val stringRequest = object : StringRequest(Request.Method.GET, urlIntegration,
                Response.Listener { s ->
                    val jsonObject = JSONObject(s)

                    val code = jsonObject.getString("code")

                    if (!code.isNullOrEmpty()) if (code != "200") {
                        val msg = jsonObject.getString("error_description")
                        if (!msg.isNullOrEmpty()) Toast.makeText(that, msg, Toast.LENGTH_LONG).show()
                    }
                },
                Response.ErrorListener {
                    Toast.makeText(that, getString(R.string.calling_driver_failed), Toast.LENGTH_LONG).show()
                }
        ) {
            // Adds a JSON content-type header even though the request is a GET with no body.
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = "application/json"
                return params
            }
        }

        // Each call creates a new Volley queue for this single request.
        Volley.newRequestQueue(this).add(stringRequest)
    }

    /**
     * Starts TimerService once, passing the current rideTime as "timerExtra". Later calls do
     * nothing until resetRideTimer runs.
     */
    fun startRideTimer() {
        if(!rideTimerStarted) {
            rideTimerStarted = true
            serviceTimerIntent.putExtra("timerExtra", rideTime)
            startService(serviceTimerIntent)
        }
    }

    /**
     * Stops the service, sets the time back to 0, shows "00:00" and allows the next startRideTimer
     * to start it again.
     */
    fun resetRideTimer() {
        stopService(serviceTimerIntent)
        rideTime = 0.0
        val textTimer = findViewById<TextView>(R.id.textTimer)
        textTimer.text = "00:00"

        rideTimerStarted = false
    }

}
