package net.midemex.adapter

/**
 * Where an address row of the address lists came from. SEARCH is the trailing "didn't find it"
 * row, which opens the more-results screen instead of being picked.
 */
enum class AddressType {
    PLACES,
    SEARCH,
    HISTORIC,
    NEAR,
    FAVORITE
}
