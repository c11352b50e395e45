// Stands in for Google Maps' MarkerOptions (play-services-maps, not served): a plain builder of values.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    String title, snippet;
    /**
     * Every marker made here is anchored at 0.5, 1 (bottom centre), since no method of this class
     * changes anchorU or anchorV, unlike Maps, where anchor(u, v) sets them.
     */
    float anchorU = 0.5f, anchorV = 1f, alpha = 1f, rotation, zIndex;
    boolean flat, visible = true, draggable;

    public MarkerOptions position(LatLng position) {
        if (position == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
    public MarkerOptions title(String title) { this.title = title; return this; }
    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }
    public MarkerOptions alpha(float alpha) { this.alpha = alpha; return this; }
    public MarkerOptions rotation(float rotation) { this.rotation = rotation; return this; }
    public MarkerOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public MarkerOptions flat(boolean flat) { this.flat = flat; return this; }
    public MarkerOptions visible(boolean visible) { this.visible = visible; return this; }
    public MarkerOptions draggable(boolean draggable) { this.draggable = draggable; return this; }

    public LatLng getPosition() { return position; }
    public BitmapDescriptor getIcon() { return icon; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public float getRotation() { return rotation; }
    public float getZIndex() { return zIndex; }
    public boolean isFlat() { return flat; }
    public boolean isVisible() { return visible; }
}
