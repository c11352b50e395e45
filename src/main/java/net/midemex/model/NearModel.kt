/*
 * Nested data classes hold a list of venues, each with an id, a name and a location.
 */
package net.midemex.model

/*
  ==========================================
  Classe do modelo da busca de locais próximos
  ==========================================
 */

class NearModel {

    data class NearInfo(val response: ResponseNear)

    data class ResponseNear(val venues: ArrayList<Venues>)

    data class Venues(val id: String, val name: String, val location: LocationNear)

    /**
     * address is the only nullable field; lat and lng are kept as strings.
     */
    data class LocationNear(val address: String?, val lat: String, val lng: String)

}
