/*
 * Requests route data from the web service, parses its XML result into a GetGPDModel and, when
 * status is "1", turns dsLatLng into a single path handed to helper.setRoutePath with the zoom
 * flag. While the activity is at step "3" it also stores an estimated time on the solicitation
 * service before the path is drawn. Failures are only logged; a null body or any other status
 * draws nothing.
 */
package net.midemex.helpers

import android.util.Log
import com.google.android.gms.maps.model.LatLng
import java.io.StringReader
import net.midemex.model.GetGPDModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import org.jetbrains.anko.AnkoAsyncContext
import org.simpleframework.xml.core.Persister
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class RouteTask(private val helper: MapHelper, private val requestEnvelope: RequestGenericEnvelope, private val zoom: Boolean) : (AnkoAsyncContext<MapHelper>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<MapHelper>) {
        RetrofitGenerator.getRepoInterfaceApi().requestWsRepositorio(requestEnvelope).enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                if(t.message.toString() != null)
                    Log.e("TAG_ROUTE", t.message.toString())
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                val envelope = response.body()

                if(envelope != null) {
                    val body = envelope.body
                    val getGPDResult = body.getGPDResponse.getGPDResult

                    val serializer = Persister()
                    val xml = StringReader(getGPDResult)

                    // Non-strict read: XML elements that GetGPDModel does not map are skipped.
                    val getGPDModel = serializer.read(GetGPDModel::class.java, xml, false)
                    // setRoutePath takes a list of paths; this task always adds exactly one.
                    val routePaths = mutableListOf<List<LatLng>>()

                    if (getGPDModel.status == "1") {
                        val latLngs = getGPDModel.dsLatLng
                        // dsLatLng holds "lat,lng" pairs separated by ';'. For example
                        // "-23.55,-46.63;-23.56,-46.64" gives two points. A trailing ';' may end
                        // the list, so it is dropped before splitting.
                        val latLngStringArray = latLngs.trimEnd(';').split(";")
                        val points = mutableListOf<LatLng>()
                        for (latLng in latLngStringArray) {
                            // Each pair must hold both parts as decimal text; only the first two
                            // split parts are read.
                            val latLngArray = latLng.split(",")
                            val lat = latLngArray[0].toDouble()
                            val lng = latLngArray[1].toDouble()
                            points.add(LatLng(lat, lng))
                        }
                        routePaths.add(points)

                        // Step "3": the ride is waiting for the driver
                        if (helper.mActivity.currentStep == "3") {
                            val presenter = helper.mActivity.mMainPresenter

                            val rideInfo = presenter.solicitationService.rideInfo
                            val tpRide = rideInfo.cdTipoCorridaInfoPrevisao

                            // For a ride of type "M" with cdStatus 2 the time is
                            // nrPrevisaoCooperado minus nrTempoPosPrevisao, so 10 - 4 gives "6",
                            // while a result of 0 or less, such as 3 - 5, is stored as "-1". Any
                            // other ride takes nrDuracao from the route answer.
                            if (tpRide == "M" && rideInfo.cdStatus == 2) {
                                val prevision = rideInfo.nrPrevisaoCooperado - rideInfo.nrTempoPosPrevisao

                                presenter.solicitationService.estimatedTime = if (prevision > 0) prevision.toString() else "-1"
                            } else {
                                presenter.solicitationService.estimatedTime = getGPDModel.nrDuracao
                            }
                        }
                        // The path is drawn only after estimatedTime has been updated for step
                        // "3".
                        helper.setRoutePath(routePaths, zoom)
                    }
                }
            }
        })
    }
}
