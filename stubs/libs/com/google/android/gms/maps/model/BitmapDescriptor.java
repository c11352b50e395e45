// Stands in for Google Maps' BitmapDescriptor (play-services-maps, not served): it only keeps what
// the icon was made from (a bitmap, a drawable resource or a default-marker hue), as nothing is drawn.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    public final Bitmap bitmap;
    public final int resourceId;
    public final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
