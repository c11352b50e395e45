/*
 * Holds a title and message text read by SimpleXML; missing elements leave empty strings and
 * unknown elements are skipped.
 */
package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de mensagem ao passageiro
  ==========================================
 */

@Root(strict = false)
class MessageModel {
    @field:Element(required = false) var dsTitulo: String = ""
    @field:Element(required = false) var dsMensagem: String = ""
}
