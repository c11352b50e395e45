// Stands in for Google Places' PlacesStatusCodes (not served): the status codes of its ApiExceptions.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class PlacesStatusCodes extends CommonStatusCodes {
    public static final int OVER_QUERY_LIMIT = 9010, REQUEST_DENIED = 9011, NOT_FOUND = 9012, INVALID_REQUEST = 9013;

    private PlacesStatusCodes() {}
}
