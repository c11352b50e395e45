/*
 * Holds a fare estimate read by Simple XML. Every value, the distance and the final average
 * included, stays text, and a missing element leaves its field an empty string.
 */
package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo da estimativa de valor
  ==========================================
 */

@Root(strict = false)
class EstimatedRate {
    @field:Element(required = false) var cdTaximetroValorEstimado: String = ""
    @field:Element(required = false) var vlMedioFinal: String = ""
    @field:Element(required = false) var nrDistancia: String = ""
    // Route as "lat,lng;lat,lng;..."
    @field:Element(required = false) var dsTrajetoLatLng: String = ""
}
