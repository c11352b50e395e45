package net.midemex.ui.main

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.helpers.MapHelper
import net.midemex.helpers.MenuHelper
import net.midemex.model.GenericModel
import net.midemex.model.ReturnModel
import net.midemex.model.SolicitationModel
import net.midemex.service.AttendanceService
import net.midemex.service.ConfigService
import net.midemex.service.SolicitationService
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class MainActivity : AppCompatActivity(),
        OnMapReadyCallback,
        MainMvpView,
        NavigationView.OnNavigationItemSelectedListener,
        ConnectivityReceiver.ConnectivityReceiverListener {

    lateinit var mMainPresenter: MainPresenter<MainMvpView>
    private lateinit var solicitationService: SolicitationService
    lateinit var menuHelper: MenuHelper
    lateinit var attendanceService: AttendanceService
    lateinit var mapHelper: MapHelper
    lateinit var configService: ConfigService
    lateinit var dataManager: DataManager

    private lateinit var dialogLoading: Dialog
    private var currentStep: String? = null
    private var lastStep: String? = null
    private var verifySurvey = false
    private var objectSolicitation: SolicitationModel? = null
    private var uniqueHash: String? = null
    private var verifyFixedPrice = false
    private var verifyClassificator = false
    private var selectedContract: String? = null
    private var verifyDuplicity = false

    // ride timer
    private var rideTimerStarted = false
    private var rideTime = 0.0
    private lateinit var serviceTimerIntent: Intent

    private var referenceAsked = false
    private var isSolicitationRunning = false

    override fun errorResponse(msg: String) {
    }

    fun checkRequestReturn(returned: ReturnModel) {
        dialogLoading.dismiss()
        isSolicitationRunning = false

        // A failed request restores every verify flag to true and discards the solicitation, so
        // the next attempt starts with all checks on.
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
            // Assumes a successful return carries at least one item; an empty dataList throws
            // here.
            val model: GenericModel = returned.dataList[0] as GenericModel
            // Status "2" keeps the verify flags and the solicitation so the running-ride dialog
            // can resend the same request; every other status restores all checks and starts a
            // blank solicitation.
            if (model.status != "2") {
                verifyClassificator = true
                verifySurvey = true
                selectedContract = ""
                verifyFixedPrice = true
                verifyDuplicity = true
                objectSolicitation = SolicitationModel()
            }

            // Runs for every successful return, whatever the status, including "0" and "3".
            doAsync { userService.setAddressHistoric(mapHelper.initAddressModel, mapHelper.destinationAddressModel) }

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
                    // Stays false while the running-ride dialog is open, so a resend from its
                    // "request new" button keeps the classificator check off.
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
                    if (attendanceService.isSchedule()) {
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

    fun dialogRunningRide(ride: String, id: String) {
        // Message fields: status|initial|destination|date
        val array = ride.split("|")
        var body = getString(R.string.already_have_ride) + ": \n"
        body += getString(R.string.initial) + ": " + array[1] + "\n"

        if (array[2] != "") {
            body += getString(R.string.destination) + ": " + array[2] + "\n"
        }

        body += getString(R.string.date) + ": " + array[3] + "\n"
        body += "Status: " + array[0] + "\n"
        body += getString(R.string.request_new_or_view) + "\n"

        Utils.showViewDialog(
                this,
                getString(R.string.attention),
                body,
                R.drawable.ic_warning_black_24dp,
                null,
                getString(R.string.request_new),
                getString(R.string.to_current),
                {
                    // Only these two flags are cleared before resending; the rest keep their
                    // current values.
                    verifyFixedPrice = false
                    verifyDuplicity = false
                    startRideRequest()
                },
                {
                    // Following the existing ride turns every check back on, so a later request is
                    // verified in full.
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
        if (requestCode == 1112) {
            // Only the first result is checked, and the call starts only when that permission was
            // granted.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCall()
            }
        }
    }

    // Step by step actions
    override fun setupStep(step: String) {
        // Saves the previous step before it is overwritten; an unknown step is still recorded but
        // sets nothing up.
        lastStep = currentStep

        currentStep = step
        when (currentStep) {
            "1" -> setupStepOne()
            "2" -> setupStepTwo()
            "3" -> setupStepThree()
        }
    }

    private fun setupStepOne() {
        val btnChat = findViewById<Button>(R.id.buttonBubbleChat)
        btnChat.visibility = View.GONE

        checkEstimativeText(false)

        mMainPresenter.setupStepOne(this)
    }

    private fun setupStepTwo() {
        isSolicitationRunning = false

        // Each entry into step two gets a new 32-character hash, so a new request never reuses the
        // previous one.
        uniqueHash = Utils.randonString(32)

        mMainPresenter.setupStepTwo(this, mapHelper.initAddressModel)

        val button = findViewById<Button>(R.id.btnRequest)
        button.text = getString(R.string.request_taxi)

        referenceAsked = false

        doAsync {
            createCategoryLayout()
        }
    }

    private fun setupStepThree() {
        mMainPresenter.setupStepThree(this)
    }

    private fun makeCallApi() {
        val that = this
        val phoneNumber = solicitationService.rideInfo.nrTelefone
        val clientPhone = dataManager.dataLogin_2.celular
        var urlIntegration = ""
        var paramPhoneClient = ""
        var paramPhoneDriver = ""
        var paramToken = ""
        var token = ""

        val aux = configService.getConfigWithName("url_api_ligacao")
        if (aux != null) urlIntegration = aux

        var aux2 = configService.getConfigWithName("param_tel_passageiro_api_ligacao")
        if (aux2 != null) paramPhoneClient = aux2

        aux2 = configService.getConfigWithName("param_tel_motorista_api_ligacao")
        if (aux2 != null) paramPhoneDriver = aux2

        aux2 = configService.getConfigWithName("param_token_api_ligacao")
        if (aux2 != null) paramToken = aux2

        aux2 = configService.getConfigWithName("token_api_ligacao")
        if (aux2 != null) token = aux2

        // All five settings are required; if any is missing or empty, the call is not attempted.
        if (urlIntegration.isEmpty() || paramPhoneClient.isEmpty() || paramPhoneDriver.isEmpty() ||
                paramToken.isEmpty() || token.isEmpty()) {
            Toast.makeText(that, "Integração não foi configurada corretamente", Toast.LENGTH_LONG).show()
            return
        }

        // Fills each "name=" placeholder with its value wherever it appears; for example, with
        // client parameter "tel" and phone 5551, "tel=" becomes "tel=5551".
        urlIntegration = urlIntegration.replace("$paramPhoneClient=", "$paramPhoneClient=$clientPhone")
        urlIntegration = urlIntegration.replace("$paramPhoneDriver=", "$paramPhoneDriver=$phoneNumber")
        urlIntegration = urlIntegration.replace("$paramToken=", "$paramToken=$token")
        // The stored URL may contain HTML-escaped separators, so they are turned back into plain
        // "&" before sending.
        urlIntegration = urlIntegration.replace("&amp;", "&")

        Toast.makeText(applicationContext, that.getString(R.string.calling_driver), Toast.LENGTH_LONG).show()

        val stringRequest = object : StringRequest(Request.Method.GET, urlIntegration,
                Response.Listener { s ->
                    val jsonObject = JSONObject(s)

                    val code = jsonObject.getString("code")

                    // An error message is shown only when a code is present and differs from
                    // "200"; a success response shows nothing more.
                    if (!code.isNullOrEmpty()) if (code != "200") {
                        val msg = jsonObject.getString("error_description")
                        if (!msg.isNullOrEmpty()) Toast.makeText(that, msg, Toast.LENGTH_LONG).show()
                    }
                },
                Response.ErrorListener {
                    Toast.makeText(that, getString(R.string.calling_driver_failed), Toast.LENGTH_LONG).show()
                }
        ) {
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = "application/json"
                return params
            }
        }

        // Builds a new request queue on every call.
        Volley.newRequestQueue(this).add(stringRequest)
    }

    fun startRideTimer() {
        // The guard stops a second start from launching the service again while it is already
        // running.
        if(!rideTimerStarted) {
            rideTimerStarted = true
            // Passes the elapsed time, so the service counts on from the current value rather than
            // from zero.
            serviceTimerIntent.putExtra("timerExtra", rideTime)
            startService(serviceTimerIntent)
        }
    }

    fun resetRideTimer() {
        // Stops the service before zeroing the time and the label, and clears the flag so the next
        // start launches it again.
        stopService(serviceTimerIntent)
        rideTime = 0.0
        val textTimer = findViewById<TextView>(R.id.textTimer)
        textTimer.text = "00:00"

        rideTimerStarted = false
    }

    companion object {
        // Singleton
        private var instance: MainActivity? = null

        private fun setInstance(ma: MainActivity) {
            instance = ma
        }

        /**
         * Returns null until an instance has been set.
         */
        fun getInstance(): MainActivity? {
            return instance
        }
    }
}
