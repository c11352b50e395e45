// Stands in for Google Maps' BitmapDescriptorFactory (play-services-maps, not served): plain
// descriptors that remember their source.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Maps' factory fails until Maps is initialized; these methods work at any time.
 */
public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0f, HUE_ORANGE = 30f, HUE_YELLOW = 60f, HUE_GREEN = 120f, HUE_CYAN = 180f,
            HUE_AZURE = 210f, HUE_BLUE = 240f, HUE_VIOLET = 270f, HUE_MAGENTA = 300f, HUE_ROSE = 330f;

    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) throw new NullPointerException("image must not be null");
        return new BitmapDescriptor(image, 0, -1f);
    }

    public static BitmapDescriptor defaultMarker() { return new BitmapDescriptor(null, 0, HUE_RED); }

    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0f || hue >= 360f) throw new IllegalArgumentException("hue must be in [0, 360)");
        return new BitmapDescriptor(null, 0, hue);
    }
}
