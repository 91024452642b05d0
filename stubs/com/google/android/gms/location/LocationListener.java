// Stand-in for Google Play services fused location (play-services-location): receives the fixes the platform's LocationManager delivers.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
