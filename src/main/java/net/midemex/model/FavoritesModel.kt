/*
 * Holds one favorite origin read by Simple XML, with the coordinates kept as text rather than
 * numbers, so a caller must parse nrLatitudeOrigem and nrLongitudeOrigem. A missing code stays 0
 * and missing text stays empty.
 */
package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de endereço favorito
  ==========================================
 */

@Root(strict = false)
class FavoritesModel {
    @field:Element(required = false) var cdPessoaCorridaFavorito: Int = 0
    @field:Element(required = false) var dsApelido: String = ""
    @field:Element(required = false) var dsLogradouroOrigem: String = ""
    @field:Element(required = false) var dsNumeroOrigem: String = ""
    @field:Element(required = false) var dsReferenciaOrigem: String = ""
    @field:Element(required = false) var nrLatitudeOrigem: String = ""
    @field:Element(required = false) var nrLongitudeOrigem: String = ""
}
