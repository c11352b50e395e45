// Stands in for Google Maps' Circle (play-services-maps, not served): a circle the stand-in map
// keeps, with no drawing. After remove() it is no longer among the map's circles.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final String id;
    private final Collection<Circle> owner;
    private LatLng center;
    private double radius;
    private float strokeWidth, zIndex;
    private int strokeColor, fillColor;
    private boolean visible, removed;

    /** Made by GoogleMap.addCircle, which passes the collection the circle lives in. */
    public Circle(String id, CircleOptions o, Collection<Circle> owner) {
        if (o.center == null) throw new NullPointerException("null center");
        this.id = id;
        this.owner = owner;
        center = o.center; radius = o.radius; strokeWidth = o.strokeWidth; zIndex = o.zIndex;
        strokeColor = o.strokeColor; fillColor = o.fillColor; visible = o.visible;
    }

    public String getId() { return id; }

    public void remove() {
        owner.remove(this);
        removed = true;
    }

    /** Not in Maps' API: what a look at the screen would tell, for the host (tests). */
    public boolean isRemoved() { return removed; }

    public LatLng getCenter() { return center; }
    public void setCenter(LatLng center) { this.center = center; }
    public double getRadius() { return radius; }
    public void setRadius(double radius) { this.radius = radius; }
    public float getStrokeWidth() { return strokeWidth; }
    public void setStrokeWidth(float width) { strokeWidth = width; }
    public int getStrokeColor() { return strokeColor; }
    public void setStrokeColor(int color) { strokeColor = color; }
    public int getFillColor() { return fillColor; }
    public void setFillColor(int color) { fillColor = color; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
