package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de geocodificação do repositório
  ==========================================
 */

/**
 * Read by LocationByWsTask from the XML text of getGeocodeResult. status 1 found, 0 not found,
 * 2 outside the served area.
 */
@Root(strict = false)
class GeocodeModel {
    @field:Element(required = false) var status: Int = 0
    @field:Element(required = false) var nrLatitude: String = ""
    @field:Element(required = false) var nrLongitude: String = ""
    @field:Element(required = false) var dsEndereco: String = ""
    @field:Element(required = false) var nrNumero: String? = ""
    @field:Element(required = false) var dsBairro: String = ""
    @field:Element(required = false) var dsCidade: String = ""
    @field:Element(required = false) var dsEstado: String = ""
    @field:Element(required = false) var nrCep: String = ""
}
