package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de categoria de atendimento
  ==========================================
 */

@Root(strict = false)
class Category {
    @field:Element(required = false) var CdAtendimentoCategoria: Int = 0
    @field:Element(required = false) var name: String = ""
    @field:Element(required = false) var DsImagemNome: String = ""
    @field:Element(required = false) var DsCategoriaDescritivo: String = ""
    @field:Element(required = false) var NrEmbarqueMinuto: String = ""
    // Destination required (1); survey asked before the request (none when absent)
    @field:Element(required = false) var StObrigaDestino: Int = 0
    @field:Element(required = false) var CdEnquete: String? = null
    @field:Element(required = false) var NrPreferencia: String = ""
    // Price: shown when StMostraValor is "1", else a level of coins (CdTipoValorNivel)
    @field:Element(required = false) var StMostraValor: String = ""
    @field:Element(required = false) var CdTipoValorNivel: String = "0"
    @field:Element(required = false) var VlEstimado: String = ""
    @field:Element(required = false) var VlDistancia: String = ""
    @field:Element(required = false) var CdTaximetroValorEstimado: String = ""
    @field:Element(required = false) var DsTrajetoLatLng: String = ""
    @field:Element(required = false) var StPrecoFechado: String = ""
    @field:Element(required = false) var DsPrecoFechadoTermo: String = ""
    // Promotion text, may carry HTML
    @field:Element(required = false) var DsPromocao: String = ""

    fun hasPromotion(): Boolean = DsPromocao.isNotBlank()

    fun clearPromotionPrice(): String = DsPromocao.replace(Regex("<[^>]*>"), "").trim()
}
