// Stands in for Google Maps' CameraUpdateFactory (play-services-maps, not served). The updates are
// computed in Web Mercator over the map's viewport (its view size less the padding), as Maps does,
// ignoring tilt and bearing in the fitting.
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> CameraPosition.builder(map.camera()).target(latLng).zoom(zoom).build());
    }

    public static CameraUpdate zoomBy(float amount) {
        return new CameraUpdate(map -> CameraPosition.builder(map.camera()).zoom(map.camera().zoom + amount).build());
    }

    /** Fits the box into the padded viewport, leaving padding pixels on every side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> fit(map, bounds,
                map.width() - map.padding[0] - map.padding[2] - 2 * padding,
                map.height() - map.padding[1] - map.padding[3] - 2 * padding));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(map -> fit(map, bounds, width - 2 * padding, height - 2 * padding));
    }

    private static CameraPosition fit(GoogleMap map, LatLngBounds b, int w, int h) {
        double x0 = Projection.worldX(b.southwest.longitude), x1 = Projection.worldX(b.northeast.longitude);
        if (x1 < x0) x1 += 1.0;
        double y0 = Projection.worldY(b.northeast.latitude), y1 = Projection.worldY(b.southwest.latitude);
        double tile = 256.0 * map.density();
        double zoom = Math.min(Math.log(Math.max(w, 1) / (tile * Math.max(x1 - x0, 1e-12))),
                Math.log(Math.max(h, 1) / (tile * Math.max(y1 - y0, 1e-12)))) / Math.log(2.0);
        LatLng center = Projection.fromWorld((x0 + x1) / 2.0, (y0 + y1) / 2.0);
        return CameraPosition.builder(map.camera()).target(center).zoom((float) zoom).bearing(0f).tilt(0f).build();
    }
}
