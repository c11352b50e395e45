package net.midemex.model

/*
  ==========================================
  Classe de retorno dos serviços para as telas
  ==========================================
 */

/**
 * What a service hands to its caller: success, a message, an optional data text (e.g. a status
 * code or token), an extra text (e.g. a ride id or "showAuthorizations") and the items read.
 */
class ReturnModel(
        result: Boolean = false,
        var message: String? = "",
        var data: String = "",
        var extra: String = "",
        list: ArrayList<out Any?> = ArrayList<Any>()
) {
    var success: Boolean = result

    // Callers cast each item back to the model the service put in.
    @Suppress("UNCHECKED_CAST")
    var dataList: ArrayList<Any> = list as ArrayList<Any>
}
