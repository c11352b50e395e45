// Stands in for Google Places' AutocompleteSessionToken (not served): a random id that groups one
// search's requests; the stand-in only carries it.
package com.google.android.libraries.places.api.model;

import java.util.UUID;

public final class AutocompleteSessionToken {
    private final String id = UUID.randomUUID().toString();

    private AutocompleteSessionToken() {}

    public static AutocompleteSessionToken newInstance() { return new AutocompleteSessionToken(); }

    @Override public String toString() { return id; }
}
