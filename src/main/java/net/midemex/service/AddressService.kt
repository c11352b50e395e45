/*
 * Looks up address records from a web service, fetches place details from the Google Places SDK,
 * and maps each source into an AddressModel. getGPD and getDetails build a request envelope, send
 * it with Retrofit from a doAsync block, parse the XML string in the reply with a Simple XML
 * Persister, and report through a ReturnModel callback. Both methods share callPlace, so starting
 * one cancels whichever of their requests is still pending. getGoogleDetails needs placesClient
 * set first and hands successful lookups to GoogleDetailsSuccessListener. setGPD posts a resolved
 * address back to the service and does not read the reply.
 */
package net.midemex.service

import android.util.Log

import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.places.api.model.AddressComponent
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.PlacesClient

import java.io.StringReader
import java.util.Arrays

import net.midemex.adapter.AddressType
import net.midemex.model.AddressModel
import net.midemex.model.FavoritesModel
import net.midemex.model.GenericModel
import net.midemex.model.GetGPDModel
import net.midemex.model.GetGPDPlaceModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope

import org.jetbrains.anko.doAsync
import org.simpleframework.xml.core.Persister

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddressService {
    /**
     * The single in-flight request shared by getGPD and getDetails. It is replaced on each new
     * call and set back to null when that call gets a response or a failure.
     */
    var callPlace: Call<GenericResponseEnvelope>? = null
    var token: AutocompleteSessionToken? = null
    /**
     * When this is null, getGoogleDetails issues no request and never calls its callback.
     */
    var placesClient: PlacesClient? = null

    /**
     * Succeeds only when the parsed listPlaces is non-empty, and every other outcome gets the same
     * failure message. For example, a result of "<data></data>" fails without being parsed. The
     * envelope is built on the caller's thread, and the network call is started from the
     * background block.
     */
    fun getGPD(data : Map<String, Any>, callback: (ReturnModel) -> Unit) {
        val envelope = GenericModel().getGPD(data)
        doAsync {
            // Retrofit routes a cancelled call to its own onFailure, so the earlier caller
            // receives the failure ReturnModel rather than silence.
            this@AddressService.callPlace?.cancel()
            this@AddressService.callPlace = RetrofitGenerator.getRepoInterfaceApi().requestWsRepositorio(envelope)
            this@AddressService.callPlace?.enqueue (
                object : Callback<GenericResponseEnvelope> {
                    override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                        Log.e("TAG_ROUTE", t!!.message.toString())
                        this@AddressService.callPlace = null
                        callback(ReturnModel(false, "Erro ao listar endereços"))
                    }

                    override fun onResponse(call : Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                        this@AddressService.callPlace = null
                        val body = response!!.body()
                        if (body != null) {
                            // The payload is an XML string nested inside the response envelope,
                            // not an already parsed object.
                            val results = body.body.getGPDResponse.getGPDResult
                            // An empty string and an empty data element both count as no results,
                            // so the parser is skipped for them.
                            if (results != "" && results != "<data></data>") {
                                // With strict set to false, XML elements that have no matching
                                // field in the model are ignored instead of raising an error.
                                val places = Persister().read(GetGPDPlaceModel::class.java, StringReader(results), false)
                                if (places.listPlaces.size > 0) {
                                    callback(ReturnModel(true, "", "", "", places.listPlaces))
                                } else {
                                    callback(ReturnModel(false, "Erro ao listar endereços"))
                                }
                            } else {
                                callback(ReturnModel(false, "Erro ao listar endereços"))
                            }
                        } else {
                            callback(ReturnModel(false, "Erro ao listar endereços"))
                        }
                    }
                }
            )
        }
    }

    /**
     * Uses the same getGPD envelope builder as getGPD and differs only in parsing. It reads a
     * single GetGPDModel and wraps it in a one-element list so callers get the same ReturnModel
     * shape. The map values may be null here.
     */
    fun getDetails(data : Map<String, Any?>, callback: (ReturnModel) -> Unit) {
        val envelope = GenericModel().getGPD(data)
        doAsync {
            this@AddressService.callPlace?.cancel()
            this@AddressService.callPlace = RetrofitGenerator.getRepoInterfaceApi().requestWsRepositorio(envelope)
            this@AddressService.callPlace?.enqueue (
                object : Callback<GenericResponseEnvelope> {
                    override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                        Log.e("TAG_ROUTE", t!!.message.toString())
                        this@AddressService.callPlace = null
                        callback(ReturnModel(false, "Erro ao listar endereços"))
                    }

                    override fun onResponse(call : Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                        this@AddressService.callPlace = null
                        val body = response!!.body()
                        if (body != null) {
                            val results = body.body.getGPDResponse.getGPDResult
                            if (results != "" && results != "<data></data>") {
                                val places = Persister().read(GetGPDModel::class.java, StringReader(results), false)
                                // An empty dsEndereco is taken to mean that no record was found.
                                if (places.dsEndereco != "") {
                                    val listEnderecos = ArrayList<GetGPDModel>()
                                    listEnderecos.add(places)
                                    callback(ReturnModel(true, "", "", "", listEnderecos))
                                } else {
                                    callback(ReturnModel(false, "Erro ao listar endereços"))
                                }
                            } else {
                                callback(ReturnModel(false, "Erro ao listar endereços"))
                            }
                        } else {
                            callback(ReturnModel(false, "Erro ao listar endereços"))
                        }
                    }
                }
            )
        }

    }

    fun getGoogleDetails(searchText: String, address: AddressModel, callback: (ReturnModel) -> Unit) {
        // Place returns only the requested fields. setObjectAddress(Place, ...) force-unwraps
        // address and addressComponents and reads latLng, so those fields must stay in this list.
        val placeFields: List<Place.Field> = Arrays.asList(
            Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS_COMPONENTS,
            Place.Field.ADDRESS, Place.Field.LAT_LNG
        )
        // address.referenceId is used as the Places place ID.
        val request = FetchPlaceRequest.newInstance(address.referenceId, placeFields)
        placesClient?.fetchPlace(request)?.addOnSuccessListener(GoogleDetailsSuccessListener(this, address, searchText, callback))
            ?.addOnFailureListener{ exception: Exception ->
                val e = exception as ApiException
                Log.e("TAG_DEBUG", "Place not found: ${e.statusCode}")
                Log.e("TAG_DEBUG", "Place not found: ${e.message}")
                callback(ReturnModel(false, "Place not found: ${e.statusCode}"))
            }
    }

    /**
     * Fills the given objAddress in place and returns the same instance. For example, dsNome
     * "Home", dsEndereco "Rua A" and dsNumero "10" give completeAddress "Home - Rua A, 10" and
     * place "Home - Rua A". Without a name, they become "Rua A, 10" and "Rua A".
     */
    fun setObjectAddress(addressObject: GetGPDModel, objAddress : AddressModel) : AddressModel {
        var nickname = addressObject.dsEndereco

        var addressFormated  = (if (!addressObject.dsNome.isNullOrEmpty()) addressObject.dsNome + " - " else "") + addressObject.dsEndereco
        objAddress.completeAddress = if (!addressObject.dsNumero.isNullOrEmpty()) addressFormated + ", " + addressObject.dsNumero else addressFormated
        objAddress.lat = addressObject.nrLatitude
        objAddress.lng = addressObject.nrLongitude
        objAddress.zipCode = addressObject.nrCep
        if (!addressObject.dsNome.isNullOrEmpty())  nickname = addressObject.dsNome + " - " + addressObject.dsEndereco
        objAddress.place = nickname
        objAddress.number = addressObject.dsNumero
        objAddress.city = addressObject.dsCidade
        objAddress.neighborhood = addressObject.dsBairro
        // This runs after every field is assigned, so the completeness check sees the new values.
        objAddress.completeInfo = objAddress.checkCompleteInfo()
        return objAddress
    }

    /**
     * Sets only the origin address, coordinates, place and number. City, zip code, neighborhood
     * and completeInfo keep whatever objAddress already held.
     */
    fun setObjectAddress(addressObject: FavoritesModel, objAddress : AddressModel) : AddressModel {
        var addressFormated  = addressObject.dsLogradouroOrigem
        objAddress.completeAddress = if (!addressObject.dsNumeroOrigem.isNullOrEmpty()) addressFormated + ", " + addressObject.dsNumeroOrigem else addressFormated
        objAddress.lat = addressObject.nrLatitudeOrigem.toDouble()
        objAddress.lng = addressObject.nrLongitudeOrigem.toDouble()
        objAddress.place = addressObject.dsLogradouroOrigem
        objAddress.number = addressObject.dsNumeroOrigem
        return objAddress
    }

    /**
     * Builds a new AddressModel rather than changing the argument, copying only type and
     * referenceId from it. It throws if the Place lacks an address or address components.
     */
    fun setObjectAddress(place: Place, address: AddressModel) : AddressModel {
        var completeAddress = place.address!!
        // Keep only the part before the first " - "
        if (completeAddress.contains(" - ")) completeAddress = completeAddress.split(" - ")[0]
        val objAddress : AddressModel = AddressModel(address.type)
        objAddress.completeAddress = completeAddress
        objAddress.lat = place.latLng?.latitude
        objAddress.lng = place.latLng?.longitude
        objAddress.addressType = AddressType.PLACES
        objAddress.type = address.type
        objAddress.source = "G"
        objAddress.referenceId = address.referenceId
        // formatedAddress keeps the full text. For example, "Rua A, 10 - Centro" stays whole here,
        // while completeAddress became "Rua A, 10".
        objAddress.formatedAddress = place.address!!

        // Each field starts empty, and the empty check in every branch keeps the first matching
        // component. Components are visited in the order Places returns them, and each component's
        // types in their listed order.
        var postal_code = ""
        var city = ""
        var state = ""
        var cdState = ""
        var neighborhood = ""
        var number = ""
        var street = ""
        var country = ""
        var cdCountry = ""
        val components : List<AddressComponent> = place.addressComponents!!.asList()
        for (component: AddressComponent in components ){
            for(type: String in component.types){
                when (type) {
                    "postal_code" -> {
                        if (postal_code == "") postal_code = component.shortName ?: ""
                    }
                    "administrative_area_level_2", "locality" -> {
                        if (city == "") city = component.shortName ?: ""
                    }
                    "administrative_area_level_1" -> {
                        if (state == "") {
                            // State and country keep the full name and the short code separately.
                            // The other fields take shortName, falling back to an empty string
                            // when it is null.
                            state = component.name
                            cdState = component.shortName ?: ""
                        }
                    }
                    "sublocality_level_1", "sublocality" -> {
                        if (neighborhood == "") neighborhood = component.shortName ?: ""
                    }
                    "country" -> {
                        if (country == "") {
                            country = component.name
                            cdCountry = component.shortName ?: ""
                        }
                    }
                    "route" -> {
                        if (street == "") street = component.name
                    }
                    "street_number" -> {
                        if (number == "") number = component.shortName ?: ""
                    }
                }
            }
        }
        objAddress.zipCode = postal_code
        objAddress.city = city
        objAddress.state = state
        objAddress.stateCod = cdState
        objAddress.neighborhood = neighborhood
        objAddress.number = number
        // place receives the route name only, not the shortened completeAddress.
        objAddress.place = street
        objAddress.country = country
        objAddress.countryCod = cdCountry
        objAddress.completeInfo = objAddress.checkCompleteInfo()
        return objAddress
    }

    /**
     * Sends the address fields and the user's search text as a fire-and-forget request. The
     * response is ignored and a failure is only logged. cdTipoOrigem appears twice with the same
     * value, and mapOf keeps the last one, so the map holds a single entry for it.
     */
    fun setGPD(searchText: String, address: AddressModel) {
        val parameters = mapOf(
            "cdReferencia" to address.referenceId,
            "dsNome" to address.nickname,
            "nrCep" to address.zipCode,
            "dsEndereco" to address.place,
            "dsNumero" to address.number,
            "dsBairro" to address.neighborhood,
            "dsCidade" to address.city,
            "cdEstado" to address.stateCod,
            "dsEstado" to address.state,
            "cdPais" to address.countryCod,
            "dsPais" to address.country,
            "nrLatitude" to address.lat,
            "nrLongitude" to address.lng,
            "cdTipoOrigem" to 6,
            "dsEnderecoCompleto" to address.formatedAddress,
            "dsTermo" to searchText,
            "cdFilial" to "133",
            "cdTipoOrigem" to 6,
            "uiAPP" to "YOUR_APP_UUID"
        )
        val envelope = GenericModel().setGPD(parameters)
        // This call goes through the base API, not the repository API, and is not stored in
        // callPlace, so getGPD and getDetails never cancel it.
        val call = RetrofitGenerator.getBaseInterfaceApi().requestWsRepositorio(envelope)
        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {

            }
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("sendLogin", t!!.message.toString())
            }
        })
    }
}
