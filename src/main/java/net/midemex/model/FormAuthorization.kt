package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de campo classificador da autorização
  ==========================================
 */

@Root(strict = false)
class FormAuthorization {
    @field:Element(required = false) var cdTipoCampo: Int = 0
    @field:Element(required = false) var cdTipoCampoPai: Int = 0
    @field:Element(required = false) var dsTipoCampo: String = ""
    @field:Element(required = false) var dsIDTipoCampo: String = ""
    @field:Element(required = false) var dsCampo: String = ""
    @field:Element(required = false) var stObrigatorioCorrida: Int = 0
    // Chosen value of the field (and, for a list value, its balance)
    @field:Element(required = false) var cdPessoaCampoLista: Int = 0
    @field:Element(required = false) var dsPessoaCampoLista: String = ""
    @field:Element(required = false) var stSaldo: Int = 0
    @field:Element(required = false) var vlSaldo: String = ""
    // Index of the field that depends on this one, set by ClassificatorsFormService
    @field:Element(required = false) var campoFilho: Int = 0
}
