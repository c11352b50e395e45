// Stands in for Google Maps' CameraUpdate (play-services-maps, not served): a step that computes
// the new camera from the map's current camera and viewport (see CameraUpdateFactory).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Step {
        CameraPosition apply(GoogleMap map);
    }

    final Step step;

    CameraUpdate(Step step) { this.step = step; }
}
