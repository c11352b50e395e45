package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de cartão de crédito
  ==========================================
 */

@Root(strict = false)
class CreditCardModel {
    @field:Element(required = false) var cdPessoaCartaoCredito: Int = 0
    @field:Element(required = false) var dsNomeTitulo: String = ""
    @field:Element(required = false) var nrCartaoTruncado: String = ""
    @field:Element(required = false) var nrValidadeMes: String = ""
    @field:Element(required = false) var nrValidadeAno: String = ""
    // 27: waiting for the charged value to be confirmed, 24: valid
    @field:Element(required = false) var cdStatus: Int = 0
    @field:Element(required = false) var dsMensagemErro: String = ""
}
