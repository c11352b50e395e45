/*
 * Holds everything shown about one ride, as SimpleXML reads it, with unknown elements skipped. The
 * historic steps come as a nested list of HistoricModel, each under an "item" element.
 * Classificator values come in five numbered slots, each with L and E variants, and ratings come
 * in three parallel sets: no suffix, M and V. Because the object is Serializable and passed in an
 * Intent, every field type must stay Serializable: String, and ArrayList of HistoricModel, which
 * is Serializable itself.
 */
package net.midemex.model

import java.io.Serializable
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo do detalhe de uma corrida
  ==========================================
 */

/**
 * Serializable: handed to the rating screen in an Intent. Classificator fields are read by name (reflection).
 */
@Root(strict = false)
class RideDetailModel : Serializable {
    // the steps of the ride, shown in the details' "historic" tab
    @field:ElementList(name = "historico", entry = "item", required = false) var historico: ArrayList<HistoricModel> = ArrayList()
    /**
     * Text here, while RidesModel and InProgressModel read cdCorrida as Int, so convert when
     * comparing ids across these models.
     */
    @field:Element(required = false) var cdCorrida: String = ""
    @field:Element(required = false) var nrCodCorrida: String = ""
    @field:Element(required = false) var dsDataAtual: String = ""
    @field:Element(required = false) var dsData: String = ""
    @field:Element(required = false) var dsEstabelecimentoNome: String = ""
    @field:Element(required = false) var nrEstabelecimentoCNPJ: String = ""
    @field:Element(required = false) var nrTelefone: String = ""
    @field:Element(required = false) var dsNomePassageiro: String = ""
    @field:Element(required = false) var dsEnderecoOrigem: String = ""
    @field:Element(required = false) var dsReferenciaOrigem: String = ""
    @field:Element(required = false) var dsEnderecoDestino: String = ""
    @field:Element(required = false) var dsMotoEmpresa: String = ""
    @field:Element(required = false) var dsMotoPrefixo: String = ""
    @field:Element(required = false) var dsMotoNome: String = ""
    @field:Element(required = false) var dsMotoTelefone: String = ""
    @field:Element(required = false) var dsMotoVeiculoModelo: String = ""
    @field:Element(required = false) var dsMotoVeiculoPlaca: String = ""
    @field:Element(required = false) var dsURLFotoMoto: String = ""
    @field:Element(required = false) var dsFormaPagamento: String = ""
    @field:Element(required = false) var vlCorrida: String = ""
    /**
     * Fields in this block are found by name, so each must keep the pattern dsClassificador, then
     * a slot from 1 to 5, then an optional suffix. For slot 3 the names are dsClassificador3,
     * dsClassificador3L and dsClassificador3E. Renaming any of them breaks the lookup without a
     * compile error.
     */
    @field:Element(required = false) var dsClassificador1: String = ""
    @field:Element(required = false) var dsClassificador2: String = ""
    @field:Element(required = false) var dsClassificador3: String = ""
    @field:Element(required = false) var dsClassificador4: String = ""
    @field:Element(required = false) var dsClassificador5: String = ""
    @field:Element(required = false) var dsClassificador1L: String = ""
    @field:Element(required = false) var dsClassificador2L: String = ""
    @field:Element(required = false) var dsClassificador3L: String = ""
    @field:Element(required = false) var dsClassificador4L: String = ""
    @field:Element(required = false) var dsClassificador5L: String = ""
    @field:Element(required = false) var dsClassificador1E: String = ""
    @field:Element(required = false) var dsClassificador2E: String = ""
    @field:Element(required = false) var dsClassificador3E: String = ""
    @field:Element(required = false) var dsClassificador4E: String = ""
    @field:Element(required = false) var dsClassificador5E: String = ""
    // Ratings of the ride (C), the driver (M) and the vehicle (V); "0" when not rated
    @field:Element(required = false) var nrAvaliacao: String = "0"
    /**
     * Same layout as nrAvaliacao, with M and V suffixes; the default "0" is kept when the element
     * is absent, so an unrated part reads "0" rather than empty.
     */
    @field:Element(required = false) var nrAvaliacaoM: String = "0"
    @field:Element(required = false) var nrAvaliacaoV: String = "0"
    /**
     * Nullable with a null default, unlike the other text fields: null means the element never
     * arrived, which callers can test apart from an empty text that did arrive.
     */
    @field:Element(required = false) var dsTipoAvaliacaoNivel: String? = null
    @field:Element(required = false) var dsTipoAvaliacaoNivelM: String? = null
    @field:Element(required = false) var dsTipoAvaliacaoNivelV: String? = null
    @field:Element(required = false) var dsAvaliacaoResposta: String? = null
    @field:Element(required = false) var dsAvaliacaoRespostaM: String? = null
    @field:Element(required = false) var dsAvaliacaoRespostaV: String? = null
    @field:Element(required = false) var dsAvaliacao: String? = null
    @field:Element(required = false) var dsAvaliacaoM: String? = null
    @field:Element(required = false) var dsAvaliacaoV: String? = null
    @field:Element(required = false) var dsPergunta: String? = null
    @field:Element(required = false) var dsPerguntaM: String? = null
    @field:Element(required = false) var dsPerguntaV: String? = null
    /**
     * Flags kept as text; an absent element leaves them empty, so compare them with the expected
     * value rather than testing for empty.
     */
    @field:Element(required = false) var stPermiteReavaliacao: String = ""
    @field:Element(required = false) var stAvaliaCorrida: String = ""
    @field:Element(required = false) var stCancela: String = ""
}
