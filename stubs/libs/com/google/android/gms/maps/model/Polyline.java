// Stands in for Google Maps' Polyline (play-services-maps, not served): a line the stand-in map
// keeps, with no drawing. After remove() it is no longer among the map's polylines.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final String id;
    private final Collection<Polyline> owner;
    private List<LatLng> points;
    private float width, zIndex;
    private int color, jointType;
    private boolean geodesic, visible, clickable, removed;
    private Object tag;

    /** Made by GoogleMap.addPolyline, which passes the collection the line lives in. */
    public Polyline(String id, PolylineOptions o, Collection<Polyline> owner) {
        this.id = id;
        this.owner = owner;
        points = new ArrayList<>(o.points);
        width = o.width; zIndex = o.zIndex; color = o.color; jointType = o.jointType;
        geodesic = o.geodesic; visible = o.visible; clickable = o.clickable;
    }

    public String getId() { return id; }

    public void remove() {
        owner.remove(this);
        removed = true;
    }

    /** Not in Maps' API: what a look at the screen would tell, for the host (tests). */
    public boolean isRemoved() { return removed; }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public int getJointType() { return jointType; }
    public void setJointType(int jointType) { this.jointType = jointType; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
}
