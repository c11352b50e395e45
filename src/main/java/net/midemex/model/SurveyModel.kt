package net.midemex.model

import android.view.View
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de item de enquete
  ==========================================
 */

/**
 * One item of a survey; CdTipoEnqueteAcao is a SurveyType id and CdPai the item it answers to.
 */
@Root(strict = false)
class SurveyModel {
    @field:Element(required = false) var CdEnqueteItem: Int = 0
    @field:Element(required = false) var CdPai: Int = 0
    @field:Element(required = false) var CdTipoEnqueteAcao: Int = 0
    @field:Element(required = false) var DsNotificacao: String = ""

    // Filled by the survey screen: the view drawn for the item and the passenger's answer
    var view: View? = null
    var response: String? = null
}
