package net.midemex.model

import java.io.Serializable
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
  ==========================================
  Classe do modelo de mensagem do chat
  ==========================================
 */

/**
 * Serializable: travels in broadcasts. cdStatus 17 is a driver's message, 18 the passenger's.
 */
@Root(strict = false)
class ChatModel : Serializable {
    @field:Element(required = false) var cdStatus: Int = 0
    @field:Element(required = false) var dsUsuario: String = ""
    @field:Element(required = false) var dsMsg: String = ""
    @field:Element(required = false) var hrMsg: String = ""
}
