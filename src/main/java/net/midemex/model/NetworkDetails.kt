/*
 * Holds the contact data of one company as SimpleXML reads it; unknown elements are skipped and
 * each field is text.
 */
package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de contato de empresa da rede
  ==========================================
 */

@Root(strict = false)
class NetworkDetails {
    @field:Element(required = false) var dsNomeFantasia: String = ""
    @field:Element(required = false) var dsEndereco: String = ""
    @field:Element(required = false) var dsCidade: String = ""
    @field:Element(required = false) var nrCep: String = ""
    /**
     * Any contact field that is absent stays an empty string, never null, so check for empty
     * before showing it.
     */
    @field:Element(required = false) var dsTel1: String = ""
    @field:Element(required = false) var dsEmail: String = ""
    @field:Element(required = false) var dsSite: String = ""
}
