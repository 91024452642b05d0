// Stand-in for the Google Maps SDK (play-services-maps): the visible box from camera and view size, with 256-dp tiles in Web Mercator.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;
    private final LatLng target;
    private final double zoom;
    private final double widthDp;
    private final double heightDp;

    Projection(LatLng target, double zoom, double widthDp, double heightDp) {
        this.target = target;
        this.zoom = zoom;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /**
     * The box is worked out for a north-up camera with no tilt or bearing, while the real
     * projection's visible region follows both.
     */
    public VisibleRegion getVisibleRegion() {
        double world = 256 * Math.pow(2, zoom);
        double x = (target.longitude + 180) / 360 * world;
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, target.latitude))));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        LatLng southwest = toLatLng(x - widthDp / 2, y + heightDp / 2, world);
        LatLng northeast = toLatLng(x + widthDp / 2, y - heightDp / 2, world);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private static LatLng toLatLng(double x, double y, double world) {
        double clampedY = Math.max(0, Math.min(world, y));
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clampedY / world))));
        return new LatLng(latitude, x / world * 360 - 180);
    }
}
