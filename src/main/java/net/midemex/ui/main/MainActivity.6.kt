package net.midemex.ui.main

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.stanfy.gsonxml.GsonXml
import com.stanfy.gsonxml.GsonXmlBuilder
import com.stanfy.gsonxml.XmlParserCreator
import java.text.SimpleDateFormat
import java.util.Date
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.helpers.MapHelper
import net.midemex.model.CarMarkerModel
import net.midemex.model.ChatModel
import net.midemex.model.GenericModel
import net.midemex.model.PushMapper
import net.midemex.model.XmppMapper
import net.midemex.model.XmppMsgMapper
import net.midemex.service.AttendanceService
import net.midemex.service.ConfigService
import net.midemex.service.SolicitationService
import net.midemex.service.UserService
import org.xmlpull.v1.XmlPullParserFactory

class MainActivity : AppCompatActivity(), OnMapReadyCallback, MainMvpView,
    NavigationView.OnNavigationItemSelectedListener,
    ConnectivityReceiver.ConnectivityReceiverListener {

    private val TAG: String = ""

    private lateinit var solicitationService: SolicitationService
    lateinit var attendanceService: AttendanceService
    lateinit var userService: UserService
    lateinit var configService: ConfigService

    lateinit var mMainPresenter: MainPresenter<MainMvpView>

    lateinit var dataManager: DataManager
    lateinit var mapHelper: MapHelper

    private var icon_car: Bitmap? = null
    private var icon_moto: Bitmap? = null
    private var icon_tow_truck: Bitmap? = null

    private var vehicleType: String? = null

    private var getConfigurations = false
    private var requiredNumber = false
    private var requiredDestination = false
    private var requiredReference = false
    private var askReference = false
    private var referenceAsked = false
    private var verifyFixedPrice = false
    private var verifyClassificator = false
    private var verifySurvey = false
    private var uiSurvey: String? = null

    fun newChatMessage(message: ChatModel) {
        solicitationService.arrayChat.add(message)
        // The chat bubble is only ever shown here, never hidden.
        findViewById<Button>(R.id.buttonBubbleChat).visibility = View.VISIBLE
    }

    fun registerJabberId(id: String) {
        // getVehicle runs only on success; a failed registration does nothing further here.
        userService.registerJabberId(id) { newUser ->
            if (newUser.success) {
                getVehicle()
            }
        }
    }

    fun activitiesXML(body: String) {
        val parserCreator = XmlParserCreator {
            XmlPullParserFactory.newInstance().newPullParser()
        }
        val xml: GsonXml = GsonXmlBuilder().setXmlParserCreator(parserCreator).create()
        val model = xml.fromXml(body, XmppMsgMapper::class.java)
        // The raw XML body is kept on the model so PushMapper receives the original text as well
        // as the mapped fields.
        model.cValues = body
        val push = PushMapper(model)
        solicitationService.receivedPushMessage(push, this)
    }

    fun updateMarker(body: String) {
        // An empty body is skipped before Gson sees it.
        if (body.isEmpty()) {
            return
        }
        try {
            val entries = Gson().fromJson<Array<XmppMapper>>(
                body, Array<XmppMapper>::class.java
            )
            // Only the first array element is read, and the marker moves only when its fx or tv
            // equals 1; an empty array throws and is caught below.
            when {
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
                    // vehicleType changes only on a non-empty value, so later messages without one
                    // keep the last icon choice.
                    if (model.tv != "" && model.tv != null) {
                        vehicleType = model.tv
                    }

                    // Updates arriving before the presenter is assigned are dropped instead of
                    // throwing UninitializedPropertyAccessException.
                    if (this::mMainPresenter.isInitialized)
                        // "2" picks the moto icon, "3" the tow truck, and anything else, null
                        // included, the car; an icon still null throws at the !!.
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
            // Parse errors and missing icons end here, so a bad message is logged and dropped
            // without crashing the activity.
            Log.e(TAG, "Error $e")
        }
    }

    fun createCategoryLayout() {
        val user = dataManager.getDataLogin_2()
        val destAddr = mapHelper.destinationAddressModel
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm")
        var dt = Date()
        // A scheduled ride sends the scheduled date as the reference date; otherwise the current
        // time is used.
        if (attendanceService.isSchedule) {
            dt = attendanceService.scheduledDate
        }
        val formattedDate = sdf.format(dt)

        val dataArray =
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
                                    // With no destination set, 0 is sent for both destination
                                    // coordinates.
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

        mMainPresenter.getCategories(dataArray, this, dataManager)
    }

    private fun getConfigurations() {
        // A config name that returns null leaves its flag at its previous value; toBoolean() gives
        // true only for "true", ignoring case.
        getConfigurations = false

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
        // Each check below opens a screen or dialog and returns, so setSolicitationData runs only
        // once every check passes; their order decides which prompt the user meets first.
        if (!dataManager.getLoggedInMode()!!) {
            openLoginActivity()
        } else {
            // Configurations are reloaded only while the flag is set, and getConfigurations()
            // clears it, so they load once per flag change.
            if (getConfigurations) {
                getConfigurations()
            }
            val user = dataManager.getDataLogin_2()
            /** If user has a name and a phone number */
            if (user.nome != "" && user.celular != "" && user.nome != null && user.celular != null) {
                /* If customer has already selected a payment method */
                if (attendanceService.selectedPayment == null) {
                    Toast.makeText(this, resources.getString(R.string.select_payment), Toast.LENGTH_SHORT).show()
                    openPayments()
                } else {
                    /* If number is required */
                    if (requiredNumber) {
                        // Both empty and null numbers count as missing and open the address editor
                        // before any later check.
                        if (mapHelper.initAddressModel.number == "" || mapHelper.initAddressModel.number == null) {
                            Toast.makeText(this, resources.getString(R.string.number_required), Toast.LENGTH_SHORT).show()
                            openAddressEditModal(mapHelper.initAddressModel)
                            return
                        }
                    }
                    /* If destination is required */
                    when {
                        (requiredDestination || attendanceService.categorySelected?.StObrigaDestino == 1) && !mapHelper.destinationAddressModel.isSet -> {
                            Toast.makeText(this, resources.getString(R.string.enter_destination), Toast.LENGTH_SHORT).show()
                            openAddressModal(mapHelper.destinationAddressModel)
                            return
                        }
                    }
                    /* If reference is required */
                    when {
                        (askReference || requiredReference) && !referenceAsked -> {
                            // Only an empty string opens the reference dialog; a null reference
                            // lets the request continue.
                            if (mapHelper.initAddressModel.reference == "") {
                                dialogReference()
                                return
                            }
                        }
                    }

                    /* Verify if fixed prices should be notified */
                    when {
                        // The elvis binds tighter than !=, so a null term counts as empty and
                        // skips the fixed-price dialog.
                        verifyFixedPrice && attendanceService.categorySelected != null && attendanceService.categorySelected?.DsPrecoFechadoTermo ?: "" != "" -> {
                            dialogFixedPrice(attendanceService.categorySelected?.DsPrecoFechadoTermo ?: "")
                            return
                        }
                    }

                    /* Verify classificator */
                    when {
                        // The !! calls on selectedPayment cannot fail here because the null case
                        // was handled by the branch above.
                        verifyClassificator && attendanceService.selectedPayment!!.stClassificador == "1" -> {
                            openClassificatorsPage("0")
                            return
                        }
                    }

                    /* Verify if contract number is required */
                    when {
                        verifyClassificator && attendanceService.selectedPayment!!.stContrato == 1 -> {

                            val contractNumber = attendanceService.selectedPayment!!.nrContrato
                            // A contract number of "0" opens the contract dialog instead of
                            // passing it to the classificators page.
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
                        when {
                            // When a survey exists the flow stops here, and setSolicitationData is
                            // not called from this method.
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
                openPersonalInf()
            }
        }
    }

}
