/*
 * Holds one cancellation reason read by Simple XML; a missing code stays 0, a missing description
 * stays empty, and unknown elements are skipped.
 */
package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de motivo de cancelamento
  ==========================================
 */

@Root(strict = false)
class CancelOptionsModel {
    @field:Element(required = false) var cdTipoCorridaCancelamento: Int = 0
    @field:Element(required = false) var dsTipoCorridaCancelamento: String = ""
}
