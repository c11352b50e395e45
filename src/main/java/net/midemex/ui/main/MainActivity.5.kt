package net.midemex.ui.main

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import com.google.maps.android.SphericalUtil
import java.io.Serializable
import java.text.SimpleDateFormat
import javax.inject.Inject
import kotlin.math.sqrt
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.helpers.MapHelper
import net.midemex.model.EstimatedRate
import net.midemex.model.GenericModel
import net.midemex.model.PreferenceModel
import net.midemex.model.PushMapper
import net.midemex.service.AttendanceService
import net.midemex.service.ConfigService
import net.midemex.service.SolicitationService
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync

/**
 * Hosts the map, the preference and schedule buttons, the fare estimate and nearby-vehicle
 * markers, and forwards push messages.
 */
class MainActivity : AppCompatActivity(),
        OnMapReadyCallback,
        MainMvpView,
        NavigationView.OnNavigationItemSelectedListener,
        ConnectivityReceiver.ConnectivityReceiverListener{

    private lateinit var solicitationService: SolicitationService
    private lateinit var attendanceService: AttendanceService
    private lateinit var configService: ConfigService
    internal lateinit var dataManager: DataManager

    var icon_car : Bitmap? = null
    var icon_moto : Bitmap? = null
    var icon_tow_truck : Bitmap? = null

    lateinit var mMainPresenter: MainPresenter<MainMvpView>
        @Inject set

    lateinit var mapHelper: MapHelper


    fun checkPreferences(){

        var arrayPrefs:MutableList<PreferenceModel> = attendanceService.getSelectedPreferences()

        // The refresh runs only when preferences were chosen before. An empty server list clears
        // them, so later calls skip it.
        if(attendanceService.lastPreferencesList.count() > 0) {
            attendanceService.getPreferences(this) { returned ->
                if (returned.success) {
                    if (returned.dataList.count() > 0) {



                        // Keeps only the earlier choices that the server list still offers.
                        arrayPrefs = attendanceService.filterExistingPreferences(attendanceService.lastPreferencesList)



                        if (arrayPrefs.count() > 0) {
                            var array = ""
                            // Joined with ", " and no trailing separator, so items A, B, C show as
                            // "A, B, C".
                            for (item in arrayPrefs) {
                                array += item.dsAtendimentoPreferencia

                                if (item != arrayPrefs.last())
                                    array += ", "
                            }
                                findViewById<TextView>(R.id.btnPreferenceText).text = array

                        } else {
                                findViewById<TextView>(R.id.btnPreferenceText).text = resources.getString(R.string.preferences)
                            }

                    } else {
                        attendanceService.lastPreferencesList.clear()
                    }
                }
            }
        }


            // Uses arrayPrefs as it stands here. If the callback above runs later, its text
            // replaces this one.
            if (arrayPrefs.count() > 0) {
                var array = ""
                for (item in arrayPrefs) {
                    array += item.dsAtendimentoPreferencia

                    if (item != arrayPrefs.last())
                        array += ", "
                }
                    findViewById<TextView>(R.id.btnPreferenceText).text = array

            } else {
                 findViewById<TextView>(R.id.btnPreferenceText).text = resources.getString(R.string.preferences)
            }

    }


    fun checkSchedule(schedule: Boolean){
        if (schedule){

            val sdf = SimpleDateFormat("dd/MM/yy HH:mm")
            findViewById<TextView>(R.id.btnScheduleText).text = sdf.format(attendanceService.scheduledDate)


            // The estimate depends on the schedule, so it is redone only when a destination
            // exists.
            if(mapHelper.destinationAddressModel.isSet) {
                checkEstimativeType()
            }

            }else {
            findViewById<TextView>(R.id.btnScheduleText).text = resources.getString(R.string.schedule)
        }
    }

    fun checkEstimativeType(){
        // createCategoryLayout runs off the main thread.
        doAsync {
            createCategoryLayout()
        }
    }


    fun getRouteValue() {



        attendanceService.getEstimatedRate(this, mapHelper) { returned ->
            if (!returned.success) {
                Toast.makeText(this, returned.message, Toast.LENGTH_SHORT).show()
            } else {

                // On success the first element must exist and be an EstimatedRate.
                val estimatedRate = returned.dataList[0] as EstimatedRate

                val valorMedio = estimatedRate.vlMedioFinal


                if (valorMedio == null) {
                    Toast.makeText(this, resources.getString(R.string.error_rate), Toast.LENGTH_SHORT).show()
                    return@getEstimatedRate
                } else {

                    attendanceService.setEstimatedValue(true)
                    // Falls back to "R$" when no "moeda_padrao" config exists.
                    val _currency = configService.getConfigWithName("moeda_padrao") ?: "R$"

                    val valorEstimado = resources.getString(R.string.estimated_value) + ": " + _currency + " <strong>" + valorMedio + "</strong>*"
                    Utils.textViewHtml(findViewById<TextView>(R.id.textEstimativeRate), valorEstimado)
                    attendanceService.setEstimatedValue(valorMedio)
                    attendanceService.setEstimatedDistance(estimatedRate.nrDistancia)
                    attendanceService.setCdTaximeterValueEstimated(estimatedRate.cdTaximetroValorEstimado)
                    checkEstimativeText(true)
                    // Route comes as "lat,lng;lat,lng;..."
                    if (estimatedRate.dsTrajetoLatLng != "" && estimatedRate.dsTrajetoLatLng != null)
                        // Each pair must be "lat,lng" with two numeric parts; otherwise parsing
                        // throws. listOf wraps the points as one path.
                        mapHelper.setRoutePath(listOf(estimatedRate.dsTrajetoLatLng.split(";").map {
                            val points = it.split(",")
                            LatLng(points[0].toDouble(), points[1].toDouble())
                        }), true)

                }
            }
        }
    }


    override fun getVehicle() {

        // Only lat is checked, so lng must be set whenever lat is.
        if (mapHelper.initAddressModel.lat == null)
            return

        val lat = mapHelper.initAddressModel.lat
        val lng = mapHelper.initAddressModel.lng

        val startPoint = LatLng(lat!!,lng!!)



        // A distance of half-side × √2 along the diagonal reaches a corner of a square of
        // half-side 1504.52 m: 1504.52 × 1.4142 ≈ 2127.7 m. The 45° point is the north-east corner
        // and the 225° point is the south-west corner.
        val topRight = SphericalUtil.computeOffset(startPoint, 1504.52*sqrt(2.0), 45.0)
        val bottomRight = SphericalUtil.computeOffset(startPoint, 1504.52*sqrt(2.0), 225.0)
        val polygon = "${topRight.latitude},${topRight.longitude};${bottomRight.latitude},${bottomRight.longitude}"

        // Throws if no jabberId is stored.
        val dsJabberID = dataManager.jabberId!!

        val rideInfo = solicitationService.rideInfo

        // "1" is used unless the ride or the "tipo_veiculo" config gives a type.
        var vehicleType : String = "1"

        if((rideInfo.cdTipoVeiculo != "") && (rideInfo.cdTipoVeiculo != null)) {
            vehicleType = rideInfo.cdTipoVeiculo!!
        } else {
            val _cdTipoVeiculo = configService.getConfigWithName("tipo_veiculo")
            if (_cdTipoVeiculo != null)
                vehicleType = _cdTipoVeiculo.toString()
        }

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

        doAsync {
            // "2" and "3" pick the moto and tow-truck icons, and any other type the car icon. The
            // chosen icon must already be loaded or !! throws.
            if (vehicleType == "2")
                mMainPresenter.getVehicles(this@MainActivity, envelope, mapHelper.mMap, icon_moto!!)
            else if (vehicleType == "3")
                mMainPresenter.getVehicles(this@MainActivity, envelope, mapHelper.mMap, icon_tow_truck!!)
            else mMainPresenter.getVehicles(this@MainActivity, envelope, mapHelper.mMap, icon_car!!)
        }

    }

    private fun resizeMapIcons(iconName: String, width: Float, height: Float): Bitmap {
        // An unknown name yields id 0, so no bitmap is decoded and scaling fails.
        val imageBitmap =
                BitmapFactory.decodeResource(resources, resources.getIdentifier(iconName, "drawable", packageName))
        // Sizes are in dp and converted to pixels for this screen. The false flag turns off
        // bilinear filtering.
        return Bitmap.createScaledBitmap(
                imageBitmap, Utils.convertDpToPixel(width, this), Utils.convertDpToPixel(height, this), false)
    }


    fun receivedMessage(body: Serializable) {

        // Throws ClassCastException unless body is a PushMapper.
        val push: PushMapper = body as PushMapper

        solicitationService.receivedPushMessage(push, this)
    }


}
