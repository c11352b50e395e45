package net.midemex.ui.main

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import java.text.SimpleDateFormat
import net.midemex.data.DataManager
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.helpers.MapHelper
import net.midemex.model.SolicitationModel
import net.midemex.service.AttendanceService
import net.midemex.service.ConfigService
import net.midemex.service.SolicitationService

class MainActivity : AppCompatActivity(), OnMapReadyCallback, MainMvpView, NavigationView.OnNavigationItemSelectedListener, ConnectivityReceiver.ConnectivityReceiverListener {

    internal lateinit var attendanceService: AttendanceService
    internal lateinit var configService: ConfigService
    internal lateinit var dataManager: DataManager
    lateinit var mapHelper: MapHelper
    private lateinit var solicitationService: SolicitationService
    private lateinit var dialogLoading: Dialog

    private var objectSolicitation = SolicitationModel()
    private var isSolicitationRunning = false

    private var uniqueHash: String? = null
    private var selectedContract: String? = null
    private var verifyDuplicity = false
    private var uiSurvey: String? = null

    // Builds the ride request payload and sends it unless a request is already running.
    private fun setSolicitationData() {
        // A count of zero starts a fresh payload. Otherwise the previous object is kept and its
        // four maps are overwritten below.
        if(solicitationService.autorizationCount == 0){
            objectSolicitation = SolicitationModel()
        }
        val dataLogin = dataManager.dataLogin_2
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        val tmService = application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var phoneNumber = ""
        val gsmSIMSerial: String
        // The phone number stays empty unless READ_PHONE_NUMBERS is granted and line1Number is
        // non-null.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED && tmService != null && tmService.line1Number != null) {
            phoneNumber = tmService.line1Number
        }
        // The SIM serial is read only below Android Q and with READ_PHONE_STATE granted. Otherwise
        // an empty string is sent.
        gsmSIMSerial = if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && tmService != null && tmService.simSerialNumber != null) {
            tmService.simSerialNumber
        } else {
            ""
        }

        // nrIMEI carries the ANDROID_ID value, not a hardware IMEI.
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
        objectSolicitation.personalData = personalData

        val initAddressModel = mapHelper.initAddressModel
        val destinationAddressModel = mapHelper.destinationAddressModel

        var dsLogradouroOrigem = initAddressModel.place

        // When there is no place name, the street is taken from the full address. For example,
        // "Rua A, 100 - Centro" gives "Rua A", and an address without " - " is used whole.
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

        // Without a current location the real coordinates are sent as empty strings. Without a
        // destination its coordinates are 0 and its text fields are empty.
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
        objectSolicitation.addressData = addressData

        // These formats use the device's default locale and time zone. They are applied only to
        // scheduled requests, giving for example "05/03/2024" and "14:30".
        val dateFormat = SimpleDateFormat("dd/MM/yyyy")
        val hourFormat = SimpleDateFormat("HH:mm")

        var preferencesString = attendanceService.preferencesString
        var estimatedValue = attendanceService.estimatedValue
        var estimatedDistance = attendanceService.estimatedDistance
        var cdTaximeterValueEstimated = attendanceService.cdTaximeterValueEstimated
        val category = attendanceService.categorySelected
        // A selected category overrides the attendance-level value, distance and taximeter
        // estimates.
        if (category != null) {
            estimatedValue = category.VlEstimado
            estimatedDistance = category.VlDistancia
            cdTaximeterValueEstimated = category.CdTaximetroValorEstimado
        }

        // selectedPayment is asserted non-null here, so building the payload with no payment
        // chosen throws. The same applies to jabberId above.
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
        objectSolicitation.preferenceData = preferenceData

        // stVerificadoDuplicidade is inverted: it is 0 when verifyDuplicity is true and 1
        // otherwise.
        val dataInternal = mapOf(
            Pair("dsHashIns", uniqueHash),
            Pair("stVerificadoDuplicidade", if (verifyDuplicity) 0 else 1),
            Pair("nrVersaoApp", "6.29"),
            Pair("cdFilial", configService.cdFilial),
            Pair("cdApp", configService.cdApp),
            Pair("uiEnqueteRegistro", uiSurvey)
        )
        objectSolicitation.internalData = dataInternal

        // All four maps are assigned before this check, so a call during a running request still
        // replaces the payload but sends nothing.
        if (isSolicitationRunning) return

        // The flag is set before the request is sent, so a repeated call returns at the check
        // above.
        isSolicitationRunning = true
        dialogLoading.show()
        solicitationService.requestRide(objectSolicitation, this::checkRequestReturn)
    }
}
