// Stands in for Google Places' AddressComponents (not served): the parts of a place's address.
package com.google.android.libraries.places.api.model;

import java.util.Collections;
import java.util.List;

public final class AddressComponents {
    private final List<AddressComponent> list;

    private AddressComponents(List<AddressComponent> list) { this.list = list; }

    public static AddressComponents newInstance(List<AddressComponent> list) {
        return new AddressComponents(Collections.unmodifiableList(list));
    }

    public List<AddressComponent> asList() { return list; }
}
