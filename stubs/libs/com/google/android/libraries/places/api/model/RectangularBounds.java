// Stands in for Google Places' RectangularBounds (not served): a plain box between two corners.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Places' RectangularBounds is also a LocationRestriction; this stub is only a LocationBias.
 */
public final class RectangularBounds implements LocationBias {
    private final LatLng southwest, northeast;

    private RectangularBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static RectangularBounds newInstance(LatLng southwest, LatLng northeast) {
        if (southwest == null || northeast == null) throw new NullPointerException("corners must not be null");
        return new RectangularBounds(southwest, northeast);
    }

    public static RectangularBounds newInstance(LatLngBounds bounds) { return newInstance(bounds.southwest, bounds.northeast); }

    public LatLng getSouthwest() { return southwest; }

    public LatLng getNortheast() { return northeast; }

    @Override public String toString() { return "RectangularBounds{southwest=" + southwest + ", northeast=" + northeast + "}"; }
}
