/*
 * Reverse-geocodes a coordinate pair off the main thread, since Geocoder.getFromLocation blocks,
 * fills the shared AddressModel from the first result and passes it to the main presenter on the
 * UI thread; helper.updateAddress decides whether the result is tagged "M" or keeps
 * helper.newAddress as its text.
 */
package net.midemex.helpers

import android.location.Address
import android.location.Geocoder
import android.util.Log
import java.util.Locale
import net.midemex.model.AddressModel
import net.midemex.ui.main.MainActivity
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class GeocodeLocationTask(private val helper: MapHelper, private val activity: MainActivity, private val lat: Double, private val lng: Double, private val addressObject: AddressModel) : (AnkoAsyncContext<MapHelper>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<MapHelper>) {
        val geocoder = Geocoder(activity, Locale.getDefault())
        var addresses: List<Address> = emptyList()
        addresses = geocoder.getFromLocation(lat, lng, 1)
        if(addresses != null && addresses.isNotEmpty()) {
            val address = addresses[0]

            // When updateAddress is false only this call keeps helper.newAddress, because the flag
            // is set true afterwards and later calls mark the source "M" instead.
            if(helper.updateAddress)
                addressObject.source = "M"
            addressObject.setAddress(address, addressObject.source)
            if(!helper.updateAddress)
                addressObject.completeAddress = helper.newAddress
            helper.updateAddress = true
            asyncContext.uiThread {
                helper.mActivity.mMainPresenter.setAddress(addressObject, activity)
            }
        } else {
            Log.w("Current loction address", "No AddressModel returned!")
        }
    }
}
