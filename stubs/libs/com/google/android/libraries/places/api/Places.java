// Stands in for Google Places (com.google.android.libraries.places, not served): a small working
// replacement whose client answers from the place list in PlaceBook instead of Google's servers.
// As with Places, its tasks call their listeners on the main thread.
package com.google.android.libraries.places.api;

import android.content.Context;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.api.net.PlacesStatusCodes;

public final class Places {
    private static String apiKey;

    private Places() {}

    /**
     * Any non-empty key is stored and the context is ignored; Places itself uses the context to
     * set up the SDK, and its server requests fail when the key is bad, while here every request
     * is answered locally.
     */
    public static synchronized void initialize(Context context, String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) throw new IllegalArgumentException("API Key must not be null or empty.");
        Places.apiKey = apiKey;
    }

    public static synchronized boolean isInitialized() { return apiKey != null; }

    public static synchronized PlacesClient createClient(Context context) {
        if (apiKey == null) throw new IllegalStateException("Places must be initialized first.");
        return new PlacesClient() {
            @Override
            public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
                return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(PlaceBook.search(request.getQuery(), request.getLocationBias())));
            }

            @Override
            public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
                if (request.getPlaceFields() == null || request.getPlaceFields().isEmpty())
                    return Tasks.forException(new ApiException(new Status(PlacesStatusCodes.INVALID_REQUEST, "INVALID_REQUEST: no place fields")));
                Place place = request.getPlaceId() == null ? null : PlaceBook.details(request.getPlaceId(), request.getPlaceFields());
                if (place == null)
                    return Tasks.forException(new ApiException(new Status(PlacesStatusCodes.NOT_FOUND, "NOT_FOUND: unknown place id " + request.getPlaceId())));
                return Tasks.forResult(FetchPlaceResponse.newInstance(place));
            }
        };
    }
}
