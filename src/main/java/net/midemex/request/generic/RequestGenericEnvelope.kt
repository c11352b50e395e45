package net.midemex.request.generic

import com.google.gson.Gson

/*
  ==========================================
  Envelope SOAP 1.1 de uma requisição ao web service
  ==========================================
 */

/**
 * One operation of the service and its parameters. The operation element's name is the operation
 * itself, so SimpleXML (fixed names) can't write it; RetrofitGenerator's converter writes
 * [toXml] instead.
 */
class RequestGenericEnvelope(val operation: String, val params: Map<String, Any?>) {

    fun toXml(): String {
        val xml = StringBuilder()
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
        xml.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>")
        xml.append("<").append(operation).append(" xmlns=\"http://tempuri.org/\">")
        params.forEach { (key, value) ->
            // null is sent as an empty element; lists and maps travel as JSON text
            val text = when (value) {
                null -> ""
                is Collection<*>, is Map<*, *> -> Gson().toJson(value)
                else -> value.toString()
            }
            xml.append("<").append(key).append(">").append(escape(text)).append("</").append(key).append(">")
        }
        xml.append("</").append(operation).append("></soap:Body></soap:Envelope>")
        return xml.toString()
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;")
}
