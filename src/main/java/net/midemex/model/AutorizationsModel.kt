/*
 * Holds one authorization profile read by Simple XML from the service's answer. Unknown elements
 * are ignored and missing ones stay empty strings, so every code, cdPerfil included, is kept as
 * text.
 */
package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de autorização (perfil de cliente corporativo)
  ==========================================
 */

@Root(strict = false)
class AutorizationsModel {
    @field:Element(required = false) var cdPerfil: String = ""
    @field:Element(required = false) var cdPessoaAutorizado: String = ""
    @field:Element(required = false) var cdPessoaCliente: String = ""
    @field:Element(required = false) var dsNomeCliente: String = ""
    @field:Element(required = false) var dsPerfil: String = ""
    @field:Element(required = false) var cdFilial: String = ""
}
