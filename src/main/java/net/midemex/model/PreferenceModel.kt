package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de preferência de atendimento
  ==========================================
 */

@Root(strict = false)
class PreferenceModel {
    @field:Element(required = false) var cdAtendimentoPreferencia: Int = 0
    @field:Element(required = false) var dsAtendimentoPreferencia: String = ""
    // Chosen on the preferences screen, not sent by the service
    @field:Element(required = false) var isSelected: Boolean = false
}
