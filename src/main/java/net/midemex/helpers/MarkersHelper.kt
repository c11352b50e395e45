package net.midemex.helpers

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import net.midemex.model.CarMarkerModel

/**
 * Vehicle markers: smooth moves and turns between two reported positions, the bitmap of a
 * marker drawn from a layout, and the positions list of the terminal service.
 */
class MarkersHelper {

    private val handler = Handler(Looper.getMainLooper())
    // Markers whose turn is still running; a new turn waits for the next position
    private val rotating = mutableSetOf<Marker>()

    /**
     * Slides the vehicle's marker from where it is to finalPosition in 3 s. isAnimating stays set
     * meanwhile, so the callers start no second slide on it.
     */
    fun animateMarkerToGB(marker: CarMarkerModel, finalPosition: LatLng, latLngInterpolator: LatLngInterpolator) {
        val startPosition = marker.marker.position
        val start = SystemClock.uptimeMillis()
        val interpolator = AccelerateDecelerateInterpolator()
        marker.isAnimating = true

        handler.post(object : Runnable {
            override fun run() {
                val t = (SystemClock.uptimeMillis() - start) / MOVE_DURATION_MS
                val v = interpolator.getInterpolation(t.coerceAtMost(1f))
                marker.marker.position = latLngInterpolator.interpolate(v, startPosition, finalPosition)
                if (t < 1f && !marker.marker.isRemoved) {
                    handler.postDelayed(this, FRAME_MS)
                } else {
                    marker.isAnimating = false
                }
            }
        })
    }

    // Initial bearing (degrees clockwise from north, 0..360) of the way from one point to the other
    fun bearingBetweenLocations(latLng1: LatLng, latLng2: LatLng): Double {
        val lat1 = Math.toRadians(latLng1.latitude)
        val lat2 = Math.toRadians(latLng2.latitude)
        val dLon = Math.toRadians(latLng2.longitude - latLng1.longitude)

        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    // Turns the marker to toRotation in 1 s, the short way round
    fun rotateMarker(marker: Marker, toRotation: Float) {
        if (!rotating.add(marker)) return
        val start = SystemClock.uptimeMillis()
        val startRotation = marker.rotation
        val delta = ((toRotation - startRotation) % 360 + 540) % 360 - 180
        val interpolator = LinearInterpolator()

        handler.post(object : Runnable {
            override fun run() {
                val t = interpolator.getInterpolation(((SystemClock.uptimeMillis() - start) / ROTATE_DURATION_MS).coerceAtMost(1f))
                marker.rotation = ((startRotation + t * delta) % 360 + 360) % 360
                if (t < 1f && !marker.isRemoved) handler.postDelayed(this, FRAME_MS) else rotating.remove(marker)
            }
        })
    }

    // The view (not attached to any window) laid out at its own size and drawn into a bitmap
    fun createDrawableFromView(activity: Activity, view: View): Bitmap {
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val metrics = activity.resources.displayMetrics
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        val bitmap = Bitmap.createBitmap(max(1, view.measuredWidth), max(1, view.measuredHeight), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * The msg of reqMotoPosicao: one vehicle per "|"-separated entry, its fields separated by ";"
     * as cf;cp;latitude;longitude. Entries with fewer fields are left out.
     */
    fun splitPositions(msg: String): List<List<String>> =
            msg.split("|").filter { it.isNotBlank() }.map { entry -> entry.split(";").map { it.trim() } }.filter { it.size >= 4 }

    companion object {
        private const val MOVE_DURATION_MS = 3000f
        private const val ROTATE_DURATION_MS = 1000f
        private const val FRAME_MS = 16L
    }
}
