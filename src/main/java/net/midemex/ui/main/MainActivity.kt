package net.midemex.ui.main

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Handler
import android.os.IBinder
import android.util.Log
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import net.midemex.data.DataManager
import net.midemex.helpers.BadgeDrawerArrowDrawable
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.helpers.MapHelper
import net.midemex.helpers.MenuHelper
import net.midemex.model.SolicitationModel
import net.midemex.receiver.LocationReceiver
import net.midemex.receiver.UpdateTimeReceiver
import net.midemex.service.AttendanceService
import net.midemex.service.ConfigService
import net.midemex.service.ConnectXmpp
import net.midemex.service.LocalBinder
import net.midemex.service.SolicitationService
import net.midemex.service.UserService

class MainActivity : AppCompatActivity(), OnMapReadyCallback, MainMvpView, NavigationView.OnNavigationItemSelectedListener, ConnectivityReceiver.ConnectivityReceiverListener {

    companion object {
        lateinit var instance: MainActivity
            private set
    }

    private var toggle: ActionBarDrawerToggle? = null
    private var badgeDrawable: BadgeDrawerArrowDrawable? = null
    private val TAG = "TAG_MAINACTIVITY"
    private lateinit var dialogLoading: Dialog
    private lateinit var dataManager: DataManager
    private lateinit var userService: UserService
    private lateinit var attendanceService: AttendanceService
    private lateinit var configService: ConfigService
    lateinit var menuHelper: MenuHelper
    lateinit var mapHelper: MapHelper
    var currentStep = "1"
    var lastStep = "1"
    var isSolicitationRunning = false

    var getConfigurations = true
    var requiredDestination = false
    var requiredNumber = true
    var requiredReference = false
    var askReference = true
    var objectSolicitation = SolicitationModel()
    var uniqueHash: String = ""

    var verifyFixedPrice = true
    var verifyClassificator = true
    var verifySurvey = true
    var selectedContract = ""
    var verifyDuplicity = true
    var uiSurvey: String = ""
    var car_color: String = "yellow"
    var icon_tow_truck: Bitmap? = null
    var icon_car: Bitmap? = null
    var icon_moto: Bitmap? = null
    var lastGeoCodeStatus = 1
    var vehicleType = "1"


    lateinit var mMainPresenter: MainPresenter<MainMvpView>
    private var solicitationService: SolicitationService? = null
    /**
     * Created during construction on the main thread, so this Handler posts to the main looper.
     */
    private val mHandler = Handler()
    var rideTime = 0.0
    var rideTimerStarted = false
    var showCancelFab = true
    var showChatFab = true
    var showModelAndPlate = true
    var showDriverPhone = true
    var referenceAsked = false

    private var snackBar: Snackbar? = null
    private var serviceTimerIntent: Intent? = null
    private lateinit var connectivityReceiver: ConnectivityReceiver
    private lateinit var locationReceiver: LocationReceiver
    private lateinit var updateTimeReceiver: UpdateTimeReceiver

    private lateinit var mService: ConnectXmpp
    private var mBounded = false

    // Binds to the XMPP connection service
    private val mConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            // mService still holds the old reference after a disconnect; mBounded is the flag to
            // check.
            mBounded = false
            Log.d("TAG_SERVICE", "onServiceDisconnected")
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // mService is lateinit and set only here, so read it only while mBounded is true. The
            // cast expects the binder to be a LocalBinder returned by ConnectXmpp.
            mService = (binder as LocalBinder<ConnectXmpp>).service
            mBounded = true
            Log.d("TAG_SERVICE", "onServiceConnected")
        }
    }


    override fun onDestroy() {

        // The last known position is saved only once a location has been received, so a location
        // that was never set is not written.
        if (mapHelper.isCurrentLocationInitialized) {
            dataManager.setLastLat(mapHelper.currentLocation.latitude)
            dataManager.setLastLng(mapHelper.currentLocation.longitude)
        }

        // updateTimeReceiver is released only here, not in onPause, so it keeps receiving while
        // the activity is paused.
        if (this::updateTimeReceiver.isInitialized) {
            unregisterReceiver(updateTimeReceiver)
        }

        super.onDestroy()
    }


    override fun onPause() {
        // Receivers registered in onResume are unregistered here so that each resume/pause pair
        // registers and removes them exactly once.
        if (this::locationReceiver.isInitialized) {
            unregisterReceiver(locationReceiver)
        }
        if (this::connectivityReceiver.isInitialized) {
            unregisterReceiver(connectivityReceiver)
        }
        super.onPause()
    }

    override fun onResume() {

        super.onResume()

        // The listener is set before the connectivity receiver is registered, so any broadcast
        // delivered on registration already finds it.
        ConnectivityReceiver.setConnectivityReceiverListener(this) // SETA OS PARAMETROS DO RECEIVER DE CONECTIVIDADE
        // The same locationReceiver is registered under four filters; the single
        // unregisterReceiver call in onPause drops all four registrations at once.
        ContextCompat.registerReceiver(this, locationReceiver, IntentFilter("net.midemex.update.location"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, locationReceiver, IntentFilter("net.midemex.update.pushmessage"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, locationReceiver, IntentFilter("net.midemex.update.newchatmessage"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, locationReceiver, IntentFilter("net.midemex.update.jabberid"), ContextCompat.RECEIVER_NOT_EXPORTED)
        registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")) // REGISTRA O BROADCAST RECEIVER (CONNECTIVITY)

    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        showNetworkMessage(isConnected)
    }

}
