// Stands in for Google Places' FindAutocompletePredictionsRequest (not served): the typed text,
// the area whose places come first, and the session token.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.LocationBias;

public final class FindAutocompletePredictionsRequest {
    private final String query;
    private final LocationBias locationBias;
    private final AutocompleteSessionToken sessionToken;

    private FindAutocompletePredictionsRequest(Builder b) {
        query = b.query;
        locationBias = b.locationBias;
        sessionToken = b.sessionToken;
    }

    public static Builder builder() { return new Builder(); }

    public String getQuery() { return query; }

    public LocationBias getLocationBias() { return locationBias; }

    public AutocompleteSessionToken getSessionToken() { return sessionToken; }

    /**
     * Places' builder also has setters for countries, an origin, a location restriction and a
     * cancellation token; this stub offers only the query, the bias and the session token.
     */
    public static final class Builder {
        private String query;
        private LocationBias locationBias;
        private AutocompleteSessionToken sessionToken;

        public Builder setQuery(String query) { this.query = query; return this; }
        public Builder setLocationBias(LocationBias locationBias) { this.locationBias = locationBias; return this; }
        public Builder setSessionToken(AutocompleteSessionToken sessionToken) { this.sessionToken = sessionToken; return this; }
        public FindAutocompletePredictionsRequest build() { return new FindAutocompletePredictionsRequest(this); }
    }
}
