/*
 * Polls one ride's driver position and moves its car or motorbike marker on the map. Run as an
 * Anko async task, it clears pending callbacks on presenter.handlerDriver, sends
 * requestWsTerminal, and turns the semicolon-separated msg of the reply into a CarMarkerModel for
 * presenter.moveMarker. Each reply with a body, and each failure, posts a DriverPositionRetry on
 * the same handler, which calls presenter.getDriverPosition again. The loop therefore continues
 * while mActivity.currentStep is "3".
 */
package net.midemex.ui.main

import android.util.Log
import net.midemex.helpers.MapHelper
import net.midemex.model.CarMarkerModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class GetDriverPositionAsync(private val presenter: MainPresenter<*>,
										private val requestEnvelope: RequestGenericEnvelope,
										private val mapHelper: MapHelper,
									  private val idRide: String) : (AnkoAsyncContext<MainPresenter<*>>) -> Unit {
	override fun invoke(asyncContext: AnkoAsyncContext<MainPresenter<*>>) {
		val call = RetrofitGenerator.getBaseInterfaceApi().requestWsTerminal(requestEnvelope)
		// Dropping everything queued on this handler means a poll started here replaces any poll
		// already waiting on it.
		presenter.handlerDriver.removeCallbacksAndMessages(null)
		call.enqueue(object: Callback<GenericResponseEnvelope> {
			override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
				Log.e("GET_VEHICLE", t!!.message.toString())
				// A failed request is asked again after 30 s, as a reply is, while the ride is still
				// followed (step "3").
				presenter.handlerDriver.postDelayed({ if (presenter.mActivity.currentStep == "3") doAsync(task = DriverPositionRetry(presenter, idRide)) }, 30 * 1000L)
			}

			override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
				val resp = response!!.body()
				if(resp != null) {
					var latLngList: List<String>

					val msg = response.body()!!.body!!.vehicleResponse!!.ReqMotoPosicaoResult!!.msg
					val status = response.body()!!.body!!.vehicleResponse!!.ReqMotoPosicaoResult!!.status

					// Status 2 sets noDriverPosition, which this code never resets, and that
					// shortens the next wait to 15 s.
					if(Integer.parseInt(status) == 2){
						mapHelper.noDriverPosition = true
					}

					if(msg != "" && presenter.mActivity.currentStep == "3") {
						// Fields are read by position: for "A;B;-23.5;-46.6" cf is "A", cp is "B",
						// lat is -23.5 and lng is -46.6; a msg with fewer than four fields moves
						// nothing.
						latLngList = msg.split(";")

						if (latLngList.isNotEmpty() && latLngList.size > 3) {

							val typeMap = HashMap<String, Any>()
							typeMap["lat"] = latLngList[2].toDouble()
							typeMap["lng"] = latLngList[3].toDouble()
							typeMap["cp"] = latLngList[1]
							typeMap["cf"] = latLngList[0]
							typeMap["cs"] = 0
							typeMap["fx"] = "1"
							typeMap["tv"] = "1"
							typeMap["statusType"] = ""

							val marker = CarMarkerModel(typeMap)

							// A vehicleType of "2" draws the motorbike icon, and any other value
							// draws the car icon.
							if(presenter.mActivity.vehicleType == "2"){
								presenter.moveMarker(mapHelper.mMap, marker, presenter.mActivity.icon_moto!!)
							}else{
								presenter.moveMarker(mapHelper.mMap, marker, presenter.mActivity.icon_car!!)
							}
						}
					}

					val interval: Long
					interval = if(mapHelper.noDriverPosition){
						15 * 1000L
					}else{
						30 * 1000L
					}

					// Reschedules after a body arrives (or a failed request), and polls only while the
					// ride is still followed (step "3"). A null body reports an error and ends the
					// polling.
					presenter.handlerDriver.postDelayed({ if (presenter.mActivity.currentStep == "3") doAsync(task = DriverPositionRetry(presenter, idRide)) }, interval)
				} else{
					presenter.mvpView!!.errorResponse("Erro ao buscar táxis")
				}
			}
		})
	}
}
