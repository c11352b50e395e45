package net.midemex.ui.main

import android.app.Dialog
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.helpers.BadgeDrawerArrowDrawable
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.helpers.MapHelper
import net.midemex.helpers.MenuHelper
import net.midemex.helpers.ProgressDialog
import net.midemex.model.AutorizationsModel
import net.midemex.receiver.LocationReceiver
import net.midemex.receiver.UpdateTimeReceiver
import net.midemex.service.AttendanceService
import net.midemex.service.ConfigService
import net.midemex.service.SolicitationService
import net.midemex.service.TimerService
import net.midemex.service.UserService
import net.midemex.util.Utils

class MainActivity : AppCompatActivity(), OnMapReadyCallback, MainMvpView, NavigationView.OnNavigationItemSelectedListener, ConnectivityReceiver.ConnectivityReceiverListener {
    companion object {
        /**
         * Holds the most recently created activity; onCreate assigns it directly, so after a
         * recreation it points at the newest instance.
         */
        private var instance: MainActivity? = null
        private fun setInstance(activity: MainActivity) {
            instance = activity
        }

        fun getInstance(): MainActivity? {
            return instance
        }
    }

    private var showChatFab: Boolean = false
    private var showModelAndPlate: Boolean = false
    private var showDriverPhone: Boolean = false
    private lateinit var vehicleType: String
    private lateinit var icon_car: Bitmap
    private lateinit var icon_moto: Bitmap
    private lateinit var icon_tow_truck: Bitmap

    lateinit var locationReceiver: LocationReceiver
    private lateinit var solicitationService: SolicitationService
    private lateinit var serviceTimerIntent: Intent
    lateinit var updateTimeReceiver: UpdateTimeReceiver
    lateinit var connectivityReceiver: ConnectivityReceiver
    lateinit var mMainPresenter: MainPresenter<MainMvpView>
    lateinit var dataManager: DataManager
    lateinit var configService: ConfigService
    lateinit var userService: UserService
    lateinit var attendanceService: AttendanceService
    lateinit var mapHelper: MapHelper
    lateinit var menuHelper: MenuHelper
    private lateinit var dialogLoading: Dialog
    private lateinit var toggle: ActionBarDrawerToggle
    private lateinit var badgeDrawable: BadgeDrawerArrowDrawable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Forces the day theme for the whole app, whatever the system dark-mode setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        instance = this

        val app = application as MvpApp
        dataManager = app.dataManager

        mMainPresenter = MainPresenter(dataManager)
        mMainPresenter.onAttach(this)
        mapHelper = MapHelper(dataManager, this)

        configService = (application as MvpApp).configService
        userService = UserService(dataManager, configService)
        attendanceService = (application as MvpApp).attendanceService
        solicitationService = (application as MvpApp).solicitationService


        locationReceiver = LocationReceiver()
        connectivityReceiver = ConnectivityReceiver()
        updateTimeReceiver = UpdateTimeReceiver()
        // Receives broadcasts sent with the action "timerUpdated".
        registerReceiver(updateTimeReceiver, IntentFilter("timerUpdated"))


        serviceTimerIntent = Intent(applicationContext, TimerService::class.java)

        // Every findViewById call below needs this layout inflated first, so view lookups must
        // stay after this line.
        setContentView(R.layout.activity_main)

        mapHelper.initAddressModel = (application as MvpApp).initAddressModel
        mapHelper.destinationAddressModel = (application as MvpApp).destinationAddressModel

        dialogLoading = ProgressDialog.progressDialog(this)

        // The !! throws a NullPointerException if the logged-in mode is null; the authorization
        // refresh runs only for a logged-in user.
        if (dataManager.getLoggedInMode()!!) {
            userService.changeAuthorization(AutorizationsModel(), null, true)
        }
        mMainPresenter.setupStepOne(this, false)

        // The step 2 and step 3 panels start hidden, the top ones slid up and the bottom ones slid
        // down, so only the step 1 views show at launch.
        Utils.slidUpHide(findViewById<FrameLayout>(R.id.frameTop2))
        Utils.slidDownHide(findViewById<FrameLayout>(R.id.frameBottom2))
        Utils.slidUpHide(findViewById<FrameLayout>(R.id.frameTop3))
        Utils.slidDownHide(findViewById<CoordinatorLayout>(R.id.frameBottom3))

        // Picks the marker resource name from the taxi colour, e.g. "red" gives "car_marker_red",
        // while "yellow", an empty value or a missing key all give "car_marker".
        val markerIcon = configService.getConfigWithName("cor_do_taxi")?.let {
            if (it == "yellow" || it == "") {
                "car_marker"
            } else "car_marker_$it"
        } ?: "car_marker"

        // The car icon is drawn a little smaller (19 by 31) than the moto and tow truck icons (20
        // by 33).
        icon_car = resizeMapIcons(markerIcon, 19f, 31f)
        icon_moto = resizeMapIcons("moto_marker", 20f, 33f)
        icon_tow_truck = resizeMapIcons("tow_truck_marker", 20f, 33f)


        // The map is set up before location updates start, which move or use it.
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

        // The badge drawable takes over from the toggle's own arrow drawable and starts with a
        // count of "0".
        badgeDrawable = BadgeDrawerArrowDrawable(this)
        toggle.setDrawerArrowDrawable(badgeDrawable)
        badgeDrawable.setText("0")
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        // Called after the listener is added, so the hamburger icon matches the drawer's current
        // open or closed state.
        toggle.syncState()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        menuHelper = MenuHelper(dataManager, this)
        menuHelper.checkMenuLayout()
        menuHelper.getLoggedMenu()

        // toBoolean gives true only for "true" in any letter case; any other text gives false, and
        // a missing key keeps the default of false.
        configService.getConfigWithName("mostra_chat")?.let {
            showChatFab = it.toBoolean()
        }

        configService.getConfigWithName("mostra_modelo_e_placa")?.let {
            showModelAndPlate = it.toBoolean()
        }

        // GONE also removes the view's layout space, so the card shrinks when model and plate are
        // hidden.
        findViewById<TextView>(R.id.driverCarInfo).visibility = if (this.showModelAndPlate) View.VISIBLE else View.GONE

        configService.getConfigWithName("mostra_telefone_motorista")?.let {
            showDriverPhone = it.toBoolean()
        }

        findViewById<TextView>(R.id.driverPhone).visibility = if (this.showDriverPhone) View.VISIBLE else View.GONE

        if (configService.checkIsOldAppVersion()) {
            openUpdateScreen()
        }
        // Defaults to "1" when the tipo_veiculo setting is absent.
        vehicleType = "1"
        configService.getConfigWithName("tipo_veiculo")?.let {
            vehicleType = it
        }
        //region button events

        findViewById<Button>(R.id.btnMainNext).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // geocode statuses 0 and 2 show the error dialog instead of moving on
                if (getLastGeoCodeStatus() == 0 || getLastGeoCodeStatus() == 2) {
                    val errorDialog = mapHelper.showGeoCodeErrorDialog(getLastGeoCodeStatus())
                    errorDialog?.show()

                } else {
                    // Logged-out users go to login. Logged-in users need either a set origin
                    // address or a known current location, otherwise the address dialog opens and
                    // step 2 is not entered. isSet!! throws if isSet is null.
                    if (dataManager.getLoggedInMode()!!) {
                        if (!mapHelper.initAddressModel.isSet!! && !mapHelper.isCurrentLocationInitialized()) {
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

        findViewById<Button>(R.id.btnMyLocation).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mapHelper.moveToCurrentLocation()
            }
        })

        findViewById<CardView>(R.id.address_card_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openAddressModal(mapHelper.initAddressModel)
            }
        })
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

        findViewById<Button>(R.id.bntDestination).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openAddressModal(mapHelper.destinationAddressModel)
            }
        })

        findViewById<Button>(R.id.btnRequest).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startRideRequest()
            }
        })

        findViewById<FloatingActionMenu>(R.id.floatingActionMenu).setOnMenuButtonClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The cancel and chat buttons are only hidden here, before the menu opens, so a
                // hidden button is already gone when the open animation runs.
                if (!getShowCancelFab()) {
                    findViewById<FloatingActionButton>(R.id.floatCancel).visibility = View.GONE
                }

                if (!getShowChatFab()) {
                    findViewById<FloatingActionButton>(R.id.floatChat).visibility = View.GONE
                }
                findViewById<FloatingActionMenu>(R.id.floatingActionMenu).toggle(true)
            }
        })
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
                // A missing setting counts as "app"; any other value places the call through
                // makeCallApi.
                if ((configService.getConfigWithName("mecanismo_ligacao_telefonica") ?: "app") == "app") {
                    openCall()
                } else {
                    makeCallApi()
                }
            }
        })

        // This button always uses openCall, whatever the call mechanism setting says.
        findViewById<ImageButton>(R.id.buttonCallUs).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<FloatingActionMenu>(R.id.floatingActionMenu).close(false)
                openCall()
            }
        })

        findViewById<FloatingActionButton>(R.id.floatRating).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<FloatingActionMenu>(R.id.floatingActionMenu).close(false)
                openRatingBottomSheet(true)
            }
        })

        findViewById<Button>(R.id.buttonBubbleChat).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The bubble is hidden first, so it does not stay on screen behind the chat.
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

        findViewById<CardView>(R.id.cardRideInfo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The route zoom applies only at step "3"; at other steps the tap does nothing.
                if (getCurrentStep() == "3") {
                    mapHelper.zoomRoute()
                }
            }
        })

        //endregion
        var headerView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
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

        // Both a missing extra and an empty string skip the push message handling.
        val getMessage = intent.getSerializableExtra("messagePush")
        if (getMessage != "" && getMessage != null) {
            receivedMessage(getMessage)
        }
        // Runs the login check only on a fresh start, not when the activity is recreated with
        // saved state.
        if (savedInstanceState == null) {
            checkUserIsLoggedIn(true)
        }

        // Fills the format argument of providing_a_car with the service name.
        findViewById<TextView>(R.id.txtSearchingDriver).text = resources.getString(R.string.providing_a_car, "Example Rides")
    }


}
