package net.midemex.model

import java.io.Serializable
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de atividade no histórico de uma corrida
  ==========================================
 */

/**
 * Serializable: travels inside RideDetailModel.
 */
@Root(strict = false)
class HistoricModel : Serializable {
    @field:Element(required = false) var cdCorridaAtividade: Int = 0
    @field:Element(required = false) var dtOperacao: String = ""
    @field:Element(required = false) var dsStatus: String = ""
    @field:Element(required = false) var dsObs: String = ""
}
