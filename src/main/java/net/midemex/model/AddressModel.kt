package net.midemex.model

import android.location.Address
import com.google.gson.Gson
import net.midemex.adapter.AddressType

/*
  ==========================================
  Classe do modelo de endereço (origem, destino, favorito, histórico)
  ==========================================
 */

/**
 * type: "init", "destiny" or "favorite"; source: where the address came from ("M" map/geocoder,
 * "R" repository, "G" Google, "P" nearby places, "N" typed, "F" favorite). Stored as JSON in the
 * address history.
 */
class AddressModel(var type: String? = "") {

    var completeAddress: String = ""
    var formatedAddress: String = ""
    // Street (or place name) and number
    var place: String? = ""
    var number: String? = ""
    var neighborhood: String = ""
    var city: String = ""
    var state: String = ""
    var stateCod: String = ""
    var country: String = ""
    var countryCod: String = ""
    var zipCode: String = ""
    var lat: Double? = null
    var lng: Double? = null

    var reference: String? = ""
    var nickname: String? = ""
    // "1" when the ride request should also save it as a favorite
    var favorite: String = "0"
    // Place id in the repository or in Google Places
    var referenceId: String? = ""
    var source: String? = ""
    var addressType: AddressType? = null

    var isSet: Boolean = false
    // Second line shown under the street: neighborhood - city - state
    var completeInfo: String = ""
    // Meters to the point given to calcDistance, for sorting lists
    var distance: Double = 0.0

    fun checkCompleteInfo(): String = listOf(neighborhood, city, state).filter { it.isNotEmpty() }.joinToString(" - ")

    // From the device geocoder
    fun setAddress(address: Address, source: String?) {
        place = address.thoroughfare ?: address.featureName ?: ""
        number = address.subThoroughfare ?: ""
        neighborhood = address.subLocality ?: ""
        city = address.locality ?: address.subAdminArea ?: ""
        state = address.adminArea ?: ""
        country = address.countryName ?: ""
        countryCod = address.countryCode ?: ""
        zipCode = address.postalCode ?: ""
        if (address.hasLatitude() && address.hasLongitude()) {
            lat = address.latitude
            lng = address.longitude
        }
        setFound(source)
    }

    // From the repository's geocoding; an empty model clears the texts (coordinates are kept)
    fun setAddress(geocode: GeocodeModel, source: String?) {
        place = geocode.dsEndereco
        number = geocode.nrNumero ?: ""
        neighborhood = geocode.dsBairro
        city = geocode.dsCidade
        state = geocode.dsEstado
        zipCode = geocode.nrCep
        geocode.nrLatitude.toDoubleOrNull()?.let { lat = it }
        geocode.nrLongitude.toDoubleOrNull()?.let { lng = it }
        setFound(source)
    }

    private fun setFound(source: String?) {
        completeAddress = if (number.isNullOrEmpty()) place ?: "" else "$place, $number"
        this.source = source ?: ""
        isSet = completeAddress != ""
        completeInfo = checkCompleteInfo()
    }

    fun calcDistance(fromLat: Double, fromLng: Double) {
        val toLat = lat
        val toLng = lng
        if (toLat == null || toLng == null) {
            distance = Double.MAX_VALUE
            return
        }
        val result = FloatArray(1)
        android.location.Location.distanceBetween(fromLat, fromLng, toLat, toLng, result)
        distance = result[0].toDouble()
    }

    fun toJson(): String = Gson().toJson(this)
}
