/*
 * Holds the state of a ride in progress as SimpleXML reads it. Unknown elements are skipped, and a
 * missing element keeps its default, so a code reads 0 and a text reads empty. Origin and
 * destination coordinates arrive as text and must be parsed before use.
 */
package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo da corrida em andamento
  ==========================================
 */

@Root(strict = false)
class InProgressModel {
    @field:Element(required = false) var cdCorrida: Int = 0
    @field:Element(required = false) var cdStatus: Int = 0
    @field:Element(required = false) var dsStatus: String = ""
    /**
     * Int flag, 0 when the element is absent, so a missing value can't be told apart from a sent
     * 0.
     */
    @field:Element(required = false) var stEmAndamento: Int = 0
    @field:Element(required = false) var dsMsgConfirmaCancelamento: String = ""
    @field:Element(required = false) var cdPessoaMotorista: Int = 0
    @field:Element(required = false) var cdFilialMotorista: Int = 0
    @field:Element(required = false) var cdTipoVeiculo: String = ""
    @field:Element(required = false) var nrTelefone: String = ""
    @field:Element(required = false) var dsMotoristaNome: String = ""
    @field:Element(required = false) var dsMotoristaFotoURL: String = ""
    @field:Element(required = false) var dsVeiculoPlaca: String = ""
    @field:Element(required = false) var dsVeiculoMarca: String = ""
    @field:Element(required = false) var dsVeiculoModelo: String = ""
    @field:Element(required = false) var dsVeiculoCor: String = ""
    /**
     * Coordinates are text; an empty string means the element was absent, so check for empty
     * before parsing.
     */
    @field:Element(required = false) var nrLatitudeOrigem: String = ""
    @field:Element(required = false) var nrLongitudeOrigem: String = ""
    @field:Element(required = false) var nrLatitudeDestino: String = ""
    @field:Element(required = false) var nrLongitudeDestino: String = ""
    // "M" when the estimate is the driver's own forecast
    @field:Element(required = false) var cdTipoCorridaInfoPrevisao: String = ""
    /**
     * Both forecast times are Int and default to 0, so a response without them reads as zero.
     */
    @field:Element(required = false) var nrPrevisaoCooperado: Int = 0
    @field:Element(required = false) var nrTempoPosPrevisao: Int = 0
    /**
     * Unlike the two time fields above, this one is text, so it is shown or parsed by the caller.
     */
    @field:Element(required = false) var nrTempoAguardandoVeiculo: String = ""
}
