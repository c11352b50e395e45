// Stands in for Google Maps' GoogleMap (play-services-maps, not served): a plain stand-in for the
// renderer. It draws nothing; it keeps the markers, polylines, camera, padding, settings
// and listeners it is given. As on a device it must be used on the main thread, and a camera
// change reports "move started" at once and "idle" from the main looper when the move (or the
// animation's duration) is over.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1, REASON_API_ANIMATION = 2, REASON_DEVELOPER_ANIMATION = 3;
        void onCameraMoveStarted(int reason);
    }
    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    final int[] padding = new int[4];
    View view;
    private int ids;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    /**
     * Every camera change is clamped to these fixed bounds, whereas in Maps the maximum zoom
     * depends on the map type and the place shown.
     */
    private float minZoom = 2f, maxZoom = 21f;
    private boolean myLocationEnabled;
    private OnCameraIdleListener idleListener;
    private OnCameraMoveStartedListener moveStartedListener;
    private Runnable pendingIdle;
    private CancelableCallback pendingCallback;

    GoogleMap(View view) { this.view = view; }

    private static void checkMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Not on the main thread");
    }

    private DisplayMetrics metrics() { return view.getResources().getDisplayMetrics(); }

    // Before layout the view has no size; the screen's size stands in for it.
    int width() { return view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels; }

    /**
     * Before layout this uses the screen size, so newLatLngBounds(bounds, padding) fits to the
     * screen; Maps instead throws IllegalStateException because the map has no size yet.
     */
    int height() { return view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels; }

    float density() { return metrics().density; }

    CameraPosition camera() { return camera; }

    public final CameraPosition getCameraPosition() { checkMain(); return camera; }

    public final Projection getProjection() { checkMain(); return new Projection(this); }

    public final UiSettings getUiSettings() { return uiSettings; }

    public final void moveCamera(CameraUpdate update) { checkMain(); change(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, 0, null); }

    public final void animateCamera(CameraUpdate update) { animateCamera(update, 300, null); }

    public final void animateCamera(CameraUpdate update, CancelableCallback callback) { animateCamera(update, 300, callback); }

    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        checkMain();
        if (durationMs <= 0) throw new IllegalArgumentException("durationMs must be positive");
        change(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, durationMs, callback);
    }

    private boolean cancelPending() {
        if (pendingIdle == null) return false;
        main.removeCallbacks(pendingIdle);
        CancelableCallback callback = pendingCallback;
        pendingIdle = null;
        pendingCallback = null;
        if (callback != null) callback.onCancel();
        return true;
    }

    private void change(CameraUpdate update, int reason, int durationMs, CancelableCallback callback) {
        CameraPosition to = update.step.apply(this);
        cancelPending();
        // The camera jumps to the end at once, so during an animation getCameraPosition already
        // gives the final position, whereas Maps reports the positions in between; only the idle
        // report and the callback wait out the duration.
        camera = CameraPosition.builder(to).zoom(Math.max(minZoom, Math.min(maxZoom, to.zoom))).build();
        if (moveStartedListener != null) moveStartedListener.onCameraMoveStarted(reason);
        pendingCallback = callback;
        pendingIdle = () -> {
            pendingIdle = null;
            pendingCallback = null;
            if (callback != null) callback.onFinish();
            idle();
        };
        main.postDelayed(pendingIdle, durationMs);
    }

    private void idle() {
        if (idleListener != null) idleListener.onCameraIdle();
    }

    public final Marker addMarker(MarkerOptions options) {
        checkMain();
        Marker marker = new Marker("m" + ids++, options, markers);
        markers.add(marker);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        checkMain();
        Polyline line = new Polyline("pl" + ids++, options, polylines);
        polylines.add(line);
        return line;
    }

    public final void clear() {
        checkMain();
        for (Marker m : new ArrayList<>(markers)) m.remove();
        for (Polyline p : new ArrayList<>(polylines)) p.remove();
    }

    /** Moves the viewport's middle away from the view's middle; the camera target stays put. */
    public final void setPadding(int left, int top, int right, int bottom) {
        checkMain();
        padding[0] = left; padding[1] = top; padding[2] = right; padding[3] = bottom;
    }

    public final boolean isMyLocationEnabled() { return myLocationEnabled; }

    /** As in Maps, turning it on needs a location permission. */
    public final void setMyLocationEnabled(boolean enabled) {
        if (enabled && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        myLocationEnabled = enabled;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) { idleListener = listener; }
    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { moveStartedListener = listener; }

    // Not in Maps' API: what the map now shows, for the host (tests).

    public final List<Marker> getMarkers() { return Collections.unmodifiableList(new ArrayList<>(markers)); }

    public final List<Polyline> getPolylines() { return Collections.unmodifiableList(new ArrayList<>(polylines)); }

    public final int[] getPadding() { return padding.clone(); }

}
