// Stands in for Google Maps' MapsInitializer (play-services-maps, not served): the stand-in needs
// no setup, so it always answers ConnectionResult.SUCCESS (0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {}

    public static synchronized int initialize(Context context) { return 0; }
}
