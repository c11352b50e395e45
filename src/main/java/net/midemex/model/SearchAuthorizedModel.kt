/*
 * Holds one person found by a search, read by SimpleXML with unknown elements skipped; every
 * field, even the code cdPessoaAutorizado, is text that stays empty when its element is absent.
 */
package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de autorizado encontrado na pesquisa
  ==========================================
 */

@Root(strict = false)
class SearchAuthorizedModel {
    @field:Element(required = false) var cdPessoaAutorizado: String = ""
    @field:Element(required = false) var dsNomeSolicitante: String = ""
    @field:Element(required = false) var dsEmail: String = ""
    @field:Element(required = false) var nrCelular: String = ""
    @field:Element(required = false) var dsValorCampoUnico: String = ""
}
