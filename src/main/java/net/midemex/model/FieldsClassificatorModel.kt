package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de coluna classificadora das listas de corridas
  ==========================================
 */

@Root(strict = false)
class FieldsClassificatorModel {
    // dsTipoCampo names the ride field shown (e.g. dsClassificador1), dsCampo is its caption
    @field:Element(required = false) var cdTipoCampo: Int = 0
    @field:Element(required = false) var dsTipoCampo: String = ""
    @field:Element(required = false) var dsCampo: String = ""
}
