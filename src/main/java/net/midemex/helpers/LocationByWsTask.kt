/*
 * Sends a geocode request to the web service and, when the answer carries an XML result, parses it
 * into a GeocodeModel whose status picks the outcome: 1 applies the address and may move the map
 * camera, 0 and 2 show an error dialog and blank the address, and other values only record the
 * status. A missing result starts a new request through helper.getLocationByWs, with
 * helper.geoCodeRequestCount shared between calls to cap those retries. Network failures are only
 * logged.
 */
package net.midemex.helpers

import android.util.Log
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import java.io.StringReader
import kotlin.jvm.internal.Ref
import net.midemex.MvpApp
import net.midemex.model.AddressModel
import net.midemex.model.GeocodeModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.main.MainActivity
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.simpleframework.xml.core.Persister
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * addressLat and addressLng are Ref holders, so their element is read when the response arrives
 * and reflects what the caller stored by then, not at construction.
 */
internal class LocationByWsTask(private val helper: MapHelper, private val requestEnvelope: RequestGenericEnvelope, private val addressObject: AddressModel, private val activity: MainActivity, private val addressLat: Ref.ObjectRef<String?>, private val addressLng: Ref.ObjectRef<String?>) : (AnkoAsyncContext<MapHelper>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<MapHelper>) {
        RetrofitGenerator.getRepoInterfaceApi().requestWsRepositorio(requestEnvelope).enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                if(t.message.toString() != null)
                    Log.e("getLocationByWs", t.message.toString())
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                val envelope = response.body()

                if(envelope != null) {
                    val body = envelope.body
                    val getGeocodeResult = body.getGeocodeResponse.getGeocodeResult

                    Log.d("getLocationByWs", getGeocodeResult.toString())

                    if(getGeocodeResult != null) {
                        // Only an answer with a result ends the retries of the request below.
                        helper.geoCodeRequestCount = 0
                        val serializer = Persister()
                        val xml = StringReader(getGeocodeResult)

                        // Passing false turns off strict mode, so elements of the XML that
                        // GeocodeModel does not map are ignored instead of failing the read.
                        val geocodeModel = serializer.read(GeocodeModel::class.java, xml, false)

                        // Missing fields get defaults so later checks compare without nulls: a
                        // missing status counts as 0 and takes the error path, and "0" coordinates
                        // keep the camera still.
                        if(geocodeModel.status == null)
                            geocodeModel.status = 0
                        if(geocodeModel.nrLatitude == null)
                            geocodeModel.nrLatitude = "0"
                        if(geocodeModel.nrLongitude == null)
                            geocodeModel.nrLongitude = "0"

                        helper.mActivity.lastGeoCodeStatus = geocodeModel.status

                        if (geocodeModel.status == 1) {
                            // The result is applied only when an address update is expected or the
                            // address source is "M"; otherwise the address falls back to the app's
                            // initial AddressModel.
                            if(helper.updateAddress || addressObject.source == "M" || addressObject.source == "M") {
                                // For source "F" the number already in addressObject replaces the
                                // one from the service before setAddress copies the model.
                                if(addressObject.source == "F")
                                    geocodeModel.nrNumero = addressObject.number
                                addressObject.setAddress(geocodeModel, addressObject.source)
                                asyncContext.uiThread {
                                    helper.mActivity.mMainPresenter.setAddress(addressObject, activity)
                                }
                                // Move camera to new location
                                if(geocodeModel.nrLatitude != "0" && geocodeModel.nrLatitude.isNotEmpty() && geocodeModel.nrLongitude != "0" && geocodeModel.nrLongitude.isNotEmpty()) {
                                    // Coordinates are compared as text, so "-23.5" and "-23.50"
                                    // count as different and move the camera, while identical text
                                    // leaves it where it is.
                                    if(geocodeModel.nrLatitude != addressLat.element || geocodeModel.nrLongitude != addressLng.element) {
                                        val location = LatLng(geocodeModel.nrLatitude.toDouble(), geocodeModel.nrLongitude.toDouble())
                                        helper.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 16.5f))
                                    }
                                }
                            } else {
                                val app = helper.mActivity.application as MvpApp
                                helper.initAddressModel = app.initAddressModel
                                helper.mActivity.mMainPresenter.setAddress(helper.initAddressModel, activity)
                            }
                        }
                        else if (geocodeModel.status == 0 || geocodeModel.status == 2) {

                            if(geocodeModel.status == 0) {
                                // Status 0 and 2 differ only in the status passed to the dialog;
                                // both then reset addressObject from an empty GeocodeModel with
                                // source "M".
                                val dialogInfo = helper.showGeoCodeErrorDialog(geocodeModel.status)
                                dialogInfo?.show()
                                asyncContext.uiThread {
                                    addressObject.setAddress(GeocodeModel(), "M")
                                    helper.mActivity.mMainPresenter.setAddress(addressObject, activity)
                                }
                            } else if(geocodeModel.status == 2){
                                val dialogInfo = helper.showGeoCodeErrorDialog(geocodeModel.status)
                                dialogInfo?.show()
                                asyncContext.uiThread {
                                    addressObject.setAddress(GeocodeModel(), "M")
                                    helper.mActivity.mMainPresenter.setAddress(addressObject, activity)
                                }
                            }
                        }
                    } else {
                        // With the counter going 0, 1, 2 this branch allows two retries, so a
                        // result that stays missing stops after three requests in total.
                        if (helper.geoCodeRequestCount < 2) {
                            helper.geoCodeRequestCount++
                            helper.getLocationByWs(addressObject)
                        }
                    }
                }
            }
        })
    }
}
