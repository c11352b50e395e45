package net.midemex.model

/*
  ==========================================
  Classe do modelo de posição de veículo recebida pelo XMPP
  ==========================================
 */

/**
 * One entry of the JSON array the XMPP server sends, e.g.
 * [{"lt":"-23.55","lg":"-46.63","cp":"77","cf":"133","cs":"90","fx":1,"tv":1,"st":"2"}]:
 * position, driver (cp) and branch (cf), course in degrees (cs), fix flag, vehicle type, status.
 */
class XmppMapper {
    var lt: String = ""
    var lg: String = ""
    var cp: String = ""
    var cf: String = ""
    var cs: String = ""
    var fx: Int = 0
    var tv: Int = 0
    var st: String? = null
}
