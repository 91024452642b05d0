// Stand-in for the Google Maps SDK (play-services-maps): a marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in hook (not in the real SDK): the image this descriptor holds, so a test can tell marker kinds apart. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
