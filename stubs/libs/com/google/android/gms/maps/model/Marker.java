// Stands in for Google Maps' Marker (play-services-maps, not served): a marker the stand-in map
// keeps, with no drawing. After remove() it is no longer among the map's markers and isRemoved()
// says so; a moved marker reads back its new position.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final String id;
    private final Collection<Marker> owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title, snippet;
    private float anchorU, anchorV, alpha, rotation, zIndex;
    private boolean flat, visible, draggable, infoWindowShown, removed;
    private Object tag;

    /** Made by GoogleMap.addMarker, which passes the collection the marker lives in. */
    public Marker(String id, MarkerOptions o, Collection<Marker> owner) {
        if (o.position == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.id = id;
        this.owner = owner;
        position = o.position; icon = o.icon; title = o.title; snippet = o.snippet;
        anchorU = o.anchorU; anchorV = o.anchorV; alpha = o.alpha; rotation = o.rotation; zIndex = o.zIndex;
        flat = o.flat; visible = o.visible; draggable = o.draggable;
    }

    public String getId() { return id; }

    public void remove() {
        owner.remove(this);
        removed = true;
        infoWindowShown = false;
    }

    /** Not in Maps' API: what a look at the screen would tell, for the host (tests). */
    public boolean isRemoved() { return removed; }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) {
        if (position == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.position = position;
    }

    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public boolean isFlat() { return flat; }
    public void setFlat(boolean flat) { this.flat = flat; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }

    @Override public String toString() { return "Marker{" + id + " " + position + (title != null ? " " + title : "") + (removed ? " removed" : "") + "}"; }
}
