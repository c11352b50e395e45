// Stands in for Google Maps' JointType (play-services-maps, not served).
package com.google.android.gms.maps.model;

public final class JointType {
    public static final int DEFAULT = 0, BEVEL = 1, ROUND = 2;

    private JointType() {}
}
