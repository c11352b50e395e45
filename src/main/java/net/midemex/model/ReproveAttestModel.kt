package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de motivo de reprovação de atesto
  ==========================================
 */

@Root(strict = false)
class ReproveAttestModel {
    @field:Element(required = false) var cdTipoCorridaAtestoReprova: Int = 0
    @field:Element(required = false) var dsTipoCorridaAtestoReprova: String = ""
}
