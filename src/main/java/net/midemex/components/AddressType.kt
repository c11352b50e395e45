/*
 * Three kinds of address field that setField lays out differently.
 */
package net.midemex.components

enum class AddressType {
    INITIAL,
    DESTINY,
    POINTS
}
