package net.midemex.model

/*
  ==========================================
  Classe do modelo de mensagem de status recebida pelo XMPP
  ==========================================
 */

/**
 * Read with GsonXml from the message body, e.g.
 * <msg><status>3</status><id>125</id><c0/><c1/><dt/><title/><body/></msg>.
 * Fields as in a ride push (see PushMapper).
 */
class XmppMsgMapper {
    var status: String? = null
    var id: String? = null
    var c0: String? = null
    var c1: String? = null
    var dt: String? = null
    var title: String? = null
    var body: String? = null

    // The raw body as received
    var cValues: String = ""
}
