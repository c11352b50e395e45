// Stands in for Google Maps' UiSettings (play-services-maps, not served): plain switches the map
// keeps, with Maps' defaults.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControls, compass = true, myLocationButton = true, mapToolbar = true, indoorLevelPicker = true;
    private boolean scrollGestures = true, zoomGestures = true, tiltGestures = true, rotateGestures = true;

    UiSettings() {}

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    public boolean isMapToolbarEnabled() { return mapToolbar; }

}
