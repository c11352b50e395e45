package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de corrida das listas de corridas
  ==========================================
 */

/**
 * Also travels as JSON (Gson) in the "ride" extra.
 */
@Root(strict = false)
class RidesModel {
    @field:Element(required = false) var cdCorrida: Int = 0
    @field:Element(required = false) var cdStatus: Int = 0
    @field:Element(required = false) var dsStatus: String = ""
    @field:Element(required = false) var dsStatusClasse: String = ""
    @field:Element(required = false) var stSituacao: String = ""
    @field:Element(required = false) var dtCorrida: String = ""
    @field:Element(required = false) var dsNomePassageiro: String = ""
    @field:Element(required = false) var dsLogradouroOrigem: String = ""
    @field:Element(required = false) var dsLogradouroDestino: String = ""
    // -1 when the ride is not shared, else the free seats
    @field:Element(required = false) var nrVaga: Int = 0
}
