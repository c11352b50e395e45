package net.midemex.helpers

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil

/**
 * The point a marker animation has reached at a given fraction (0..1) of the way from a to b.
 */
interface LatLngInterpolator {

    fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

    // Along the great circle, as a vehicle moves on the globe
    class Spherical : LatLngInterpolator {
        override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng =
                SphericalUtil.interpolate(a, b, fraction.toDouble())
    }
}
