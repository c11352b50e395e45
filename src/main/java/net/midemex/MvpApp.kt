package net.midemex

import android.app.Application
import net.midemex.data.DataManager
import net.midemex.data.SharedPrefsHelper
import net.midemex.model.AddressModel
import net.midemex.service.AttendanceService
import net.midemex.service.AuthorizationService
import net.midemex.service.ClassificatorsFormService
import net.midemex.service.ConfigService
import net.midemex.service.ConnectionService
import net.midemex.service.CreditCardService
import net.midemex.service.SolicitationService
import net.midemex.service.SurveyService

/**
 * Holds what lives as long as the app: the stored data, the configuration, the ride being put
 * together (addresses, choices) and the services that carry it from one screen to the next.
 *
 * Callers read these both as properties and with get…()/set…(); the JVM names on the properties
 * keep the two forms apart.
 */
class MvpApp : Application() {

    @get:JvmName("dataManagerProperty")
    lateinit var dataManager: DataManager

    @get:JvmName("configServiceProperty")
    lateinit var configService: ConfigService

    @get:JvmName("attendanceServiceProperty")
    lateinit var attendanceService: AttendanceService

    lateinit var solicitationService: SolicitationService

    lateinit var authorizationService: AuthorizationService

    lateinit var creditCardService: CreditCardService

    lateinit var connectionService: ConnectionService

    // Replaced by the screens that fill the forms (ClassificatorsActivity) or the survey (the map
    // screen); the ones built here stand in until then.
    @set:JvmName("classificatorsFormServiceProperty")
    lateinit var classificatorsFormService: ClassificatorsFormService

    @set:JvmName("surveyServiceProperty")
    lateinit var surveyService: SurveyService

    // Pickup and destination of the ride being asked for; the address screens write them and the
    // map screen reads them.
    @get:JvmName("initAddressModelProperty") @set:JvmName("initAddressModelProperty")
    var initAddressModel = AddressModel("init")

    @get:JvmName("destinationAddressModelProperty") @set:JvmName("destinationAddressModelProperty")
    var destinationAddressModel = AddressModel("destiny")

    override fun onCreate() {
        super.onCreate()
        dataManager = DataManager(SharedPrefsHelper(this))
        configService = ConfigService(this)
        attendanceService = AttendanceService(dataManager, configService)
        solicitationService = SolicitationService(dataManager, configService)
        authorizationService = AuthorizationService(dataManager, configService)
        creditCardService = CreditCardService(dataManager, configService)
        connectionService = ConnectionService()
        classificatorsFormService = ClassificatorsFormService(dataManager, "")
        surveyService = SurveyService(dataManager)
    }

    fun getDataManager(): DataManager = dataManager

    fun getConfigService(): ConfigService = configService

    fun getAttendanceService(): AttendanceService = attendanceService

    fun setClassificatorsFormService(service: ClassificatorsFormService) {
        classificatorsFormService = service
    }

    fun setSurveyService(service: SurveyService) {
        surveyService = service
    }

    fun getInitAddressModel(): AddressModel = initAddressModel

    fun setInitAddressModel(address: AddressModel) {
        initAddressModel = address
    }

    fun getDestinationAddressModel(): AddressModel = destinationAddressModel

    fun setDestinationAddressModel(address: AddressModel) {
        destinationAddressModel = address
    }
}
