/*
 * Retrofit callback that drives its own polling loop for the vehicle markers on the map, moving
 * each one through presenter.moveMarker with the single carMarker bitmap it was given. The next
 * mvpView.getVehicle() call is posted on presenter.handlerVehicles and run off the UI thread by
 * doAsync. A null body instead reports an error through mvpView and posts nothing, which ends the
 * loop.
 */
package net.midemex.ui.main

import android.graphics.Bitmap
import android.util.Log
import com.google.android.gms.maps.GoogleMap
import net.midemex.R
import net.midemex.model.CarMarkerModel
import net.midemex.response.generic.GenericResponseEnvelope
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Moves one marker per vehicle in the response, then schedules the next fetch (also after a
 * failed one).
 */
internal class VehiclesCallback(private val presenter: MainPresenter<*>,
								private val gMaps: GoogleMap,
								private val carMarker: Bitmap) : Callback<GenericResponseEnvelope> {
	override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
		if (t!!.message != null) {
			Log.e("GET_VEHICLE", t.message.toString())
		}
		// A failed fetch is asked again after 30 s, as a reply is.
		presenter.handlerVehicles.postDelayed({
			doAsync {
				presenter.mvpView!!.getVehicle()
			}
		}, 30 * 1000)
	}

	override fun onResponse(call: Call<GenericResponseEnvelope>?,
								response: Response<GenericResponseEnvelope>?) {
		val resp = response!!.body()
		if (resp != null) {

			val msg = response.body()!!.body!!.vehicleResponse!!.ReqMotoPosicaoResult!!.msg
			val status = response.body()!!.body!!.vehicleResponse!!.ReqMotoPosicaoResult!!.status

			// Markers move only for status 2; any other status goes straight to rescheduling.
			if (Integer.parseInt(status) == 2) {

				// A msg equal to the R.string.date resource is skipped and moves no markers.
				if (msg != presenter.mActivity.resources.getString(R.string.date)) {
					val cars = presenter.markersHelper.splitPositions(msg)
					if (!cars.isEmpty()) {
						// Each entry from splitPositions is read by index as cf, cp, lat and lng,
						// the same layout the driver-position poll uses.
						for (car in cars) {
							val typeMap = HashMap<String, Any>()
							typeMap.put("lat", car[2].toDouble())
							typeMap.put("lng", car[3].toDouble())
							typeMap.put("cp", car[1])
							typeMap.put("cf", car[0])
							typeMap.put("cs", 0)
							typeMap.put("fx", "1")
							typeMap.put("tv", "1")
							typeMap.put("statusType", "")

							val marker = CarMarkerModel(typeMap)

							presenter.moveMarker(gMaps, marker, carMarker)
						}
					}
				}
			}

			presenter.handlerVehicles.postDelayed({
				doAsync {
					presenter.mvpView!!.getVehicle()
				}
			}, 30 * 1000)
		} else {
			presenter.mvpView!!.errorResponse("Erro ao buscar táxis")
		}
	}
}
