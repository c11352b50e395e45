package net.midemex.service

import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import net.midemex.model.AddressModel
import net.midemex.model.ReturnModel
import org.jetbrains.anko.doAsync

/**
 * The Google Places details of an address the repository did not know: the place becomes a new
 * AddressModel (source "G"), handed to the callback as dataList[0], and is stored in the
 * repository in the background (GoogleDetailsAsync → setGPD) under the text that was searched.
 */
class GoogleDetailsSuccessListener(
        val service: AddressService,
        private val address: AddressModel,
        val searchText: String,
        private val callback: (ReturnModel) -> Unit
) : OnSuccessListener<FetchPlaceResponse> {

    override fun onSuccess(response: FetchPlaceResponse) {
        val objAddress = service.setObjectAddress(response.place, address)
        service.doAsync(task = GoogleDetailsAsync(this, objAddress))
        callback(ReturnModel(true, "", list = arrayListOf(objAddress)))
    }
}
