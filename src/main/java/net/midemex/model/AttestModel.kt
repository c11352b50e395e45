/*
 * Holds one ride read from the service's XML by Simple XML. With strict = false, unknown elements
 * are skipped, and since no element is required, any missing one keeps its default of 0 or an
 * empty string.
 */
package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de corrida a atestar, autorizar ou finalizar
  ==========================================
 */

@Root(strict = false)
class AttestModel {
    @field:Element(required = false) var cdCorrida: Int = 0
    @field:Element(required = false) var dtCorrida: String = ""
    @field:Element(required = false) var dsStatus: String = ""
    @field:Element(required = false) var dsNomePassageiro: String = ""
    @field:Element(required = false) var dsLogradouroOrigem: String = ""
    @field:Element(required = false) var dsLogradouroDestino: String = ""
    @field:Element(required = false) var vlCorrida: String = ""
    /**
     * FieldsClassificatorModel.dsTipoCampo holds one of these field names, so a ride list picks
     * its classifier columns by name.
     */
    @field:Element(required = false) var dsClassificador1: String = ""
    @field:Element(required = false) var dsClassificador2: String = ""
    @field:Element(required = false) var dsClassificador3: String = ""
    @field:Element(required = false) var dsClassificador4: String = ""
    @field:Element(required = false) var dsClassificador5: String = ""
}
