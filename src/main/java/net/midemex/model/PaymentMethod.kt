package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de forma de pagamento
  ==========================================
 */

@Root(strict = false)
class PaymentMethod {
    @field:Element(required = false) var cdFormaPagamento: Int = 0
    @field:Element(required = false) var dsFormaPagamento: String = ""
    @field:Element(required = false) var dsFormaPagamentoGrupo: String = ""
    @field:Element(required = false) var dsFormaPagamentoObs: String = ""
    @field:Element(required = false) var dsTipoFormaPagamento: String = ""
    @field:Element(required = false) var imageClass: String = ""
    @field:Element(required = false) var stCartaoCreditoAPP: String = ""
    // Corporate payments: a classificator form or a contract number may be required
    @field:Element(required = false) var stClassificador: String = ""
    @field:Element(required = false) var stContrato: Int = 0
    @field:Element(required = false) var nrContrato: String = ""
    // Set by the payment screen when the method is shown inside a group
    @field:Element(required = false) var isChild: Boolean = false
}
