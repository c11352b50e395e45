package net.midemex.enums

/**
 * Card operators, by the number the "tipo_operadora_credito" setting holds.
 */
enum class CreditOperatorType(val type: Int) {
    JUNO(8)
}
