/*
 * Holds one entry read by SimpleXML: an Int code that is 0 when missing, and three text fields
 * that stay empty when their elements are absent.
 */
package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de empresa da rede
  ==========================================
 */

@Root(strict = false)
class NetworkModel {
    @field:Element(required = false) var cdPessoa: Int = 0
    @field:Element(required = false) var dsNome: String = ""
    @field:Element(required = false) var dsCobertura: String = ""
    @field:Element(required = false) var dsContato: String = ""
}
