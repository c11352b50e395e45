package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de motivo de reprovação de pré-autorização
  ==========================================
 */

@Root(strict = false)
class ReprovePreAutModel {
    @field:Element(required = false) var cdTipoCorridaDesaprovacao: Int = 0
    @field:Element(required = false) var dsTipoCorridaDesaprovacao: String = ""
}
