package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de dados pessoais da conta
  ==========================================
 */

@Root(strict = false)
class PersonalDataModel {
    @field:Element(required = false) var dsNome: String = ""
    @field:Element(required = false) var dsLogin: String = ""
    @field:Element(required = false) var nrCelular: String = ""
    @field:Element(required = false) var cdPaisIdioma: String = ""
    // 1 when the account has a portal / authorization password; login origin (1 e-mail, 2 Google, 3 Facebook)
    @field:Element(required = false) var stSenhaPortal: Int = 0
    @field:Element(required = false) var stSenhaAutorizacao: Int = 0
    @field:Element(required = false) var cdTipoLoginOrigem: Int = 0
}
