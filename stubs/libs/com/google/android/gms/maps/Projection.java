// Stands in for Google Maps' Projection (play-services-maps, not served): Web Mercator with
// 256 dp tiles, the camera target at the middle of the padded viewport, no tilt or bearing.
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class Projection {
    private final CameraPosition camera;
    private final int width, height;
    private final int[] padding;
    private final double scale;

    Projection(GoogleMap map) {
        camera = map.camera();
        width = map.width();
        height = map.height();
        padding = map.padding.clone();
        scale = 256.0 * map.density() * Math.pow(2.0, camera.zoom);
    }

    static double worldX(double lng) { return (lng + 180.0) / 360.0; }

    static double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360.0 - 180.0);
    }

    private double centerX() { return padding[0] + (width - padding[0] - padding[2]) / 2.0; }

    private double centerY() { return padding[1] + (height - padding[1] - padding[3]) / 2.0; }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - worldX(camera.target.longitude);
        dx -= Math.floor(dx + 0.5); // the shorter way round the world
        double dy = worldY(location.latitude) - worldY(camera.target.latitude);
        return new Point((int) Math.round(centerX() + dx * scale), (int) Math.round(centerY() + dy * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld(worldX(camera.target.longitude) + (point.x - centerX()) / scale,
                worldY(camera.target.latitude) + (point.y - centerY()) / scale);
    }

}
