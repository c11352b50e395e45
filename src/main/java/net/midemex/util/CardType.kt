package net.midemex.util

/**
 * Card brand from the card number's leading digits, as the gateway names it in
 * dsTipoCartaoBandeira. The more specific Brazilian ranges (Elo, Hipercard) are tested before the
 * wide Visa/Mastercard ones.
 */
object CardType {

    private val brands = listOf(
        "ELO" to Regex("^(401178|401179|431274|438935|451416|457393|457631|457632|504175|506699|5067[0-9]{2}|5090[0-9]{2}|627780|636297|636368|6500[3-5][0-9]|6504[0-9]{2}|6505[0-9]{2}|6507[0-9]{2}|6509[0-9]{2}|6516[5-7][0-9]|6550[0-5][0-9])"),
        "HIPERCARD" to Regex("^(606282|3841)"),
        "AMEX" to Regex("^3[47]"),
        "DINERS" to Regex("^3(0[0-5]|[68])"),
        "JCB" to Regex("^35"),
        "DISCOVER" to Regex("^6(011|5)"),
        "MASTERCARD" to Regex("^(5[1-5]|2(2[2-9]|[3-6][0-9]|7[01]|720))"),
        "VISA" to Regex("^4")
    )

    fun detect(cardNumber: String): String {
        val digits = cardNumber.replace(Regex("[^0-9]"), "")
        return brands.firstOrNull { it.second.containsMatchIn(digits) }?.first ?: "UNKNOWN"
    }
}
