package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de endereço (ou rota) do repositório
  ==========================================
 */

/**
 * Read by the callers from the XML text of getGPDResult: the details of one place
 * (opt "getDetails") or a route (opt "getRoute": status, dsLatLng, nrDuracao).
 */
@Root(strict = false)
class GetGPDModel {
    @field:Element(required = false) var status: String = ""
    @field:Element(required = false) var dsNome: String = ""
    @field:Element(required = false) var dsEndereco: String = ""
    @field:Element(required = false) var dsNumero: String = ""
    @field:Element(required = false) var dsBairro: String = ""
    @field:Element(required = false) var dsCidade: String = ""
    @field:Element(required = false) var nrCep: String = ""
    @field:Element(required = false) var nrLatitude: Double? = null
    @field:Element(required = false) var nrLongitude: Double? = null
    // Route as "lat,lng;lat,lng;..." and its duration in minutes
    @field:Element(required = false) var dsLatLng: String = ""
    @field:Element(required = false) var nrDuracao: String = ""
}
