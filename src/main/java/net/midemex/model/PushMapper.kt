package net.midemex.model

import java.io.Serializable

/*
  ==========================================
  Classe do modelo de aviso de status da corrida (push ou XMPP)
  ==========================================
 */

/**
 * status: ride status code (0 cancelled, 19 accepted, 3 driver arrived, 5 finished, 17 chat...);
 * id: ride id; c0, c1, dt: extra values of the status (e.g. c0 "1" when a rating is pending,
 * c1 a message, dt a date); title and body: notification texts.
 */
class PushMapper : Serializable {
    var status: String = ""
    var id: String = ""
    var c0: String = ""
    var c1: String = ""
    var dt: String = ""
    var title: String? = null
    var body: String? = null

    // Firebase data message
    constructor(data: Map<String, String>) {
        status = data["status"] ?: ""
        id = data["id"] ?: ""
        c0 = data["c0"] ?: ""
        c1 = data["c1"] ?: ""
        dt = data["dt"] ?: ""
        title = data["title"]
        body = data["body"]
    }

    // Status message of the XMPP server
    constructor(model: XmppMsgMapper) {
        status = model.status ?: ""
        id = model.id ?: ""
        c0 = model.c0 ?: ""
        c1 = model.c1 ?: ""
        dt = model.dt ?: ""
        title = model.title
        body = model.body
    }
}
