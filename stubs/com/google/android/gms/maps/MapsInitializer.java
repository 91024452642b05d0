// Stand-in for the Google Maps SDK (play-services-maps): there is nothing to load, so the chosen renderer is ready at once.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public enum Renderer { LATEST, LEGACY }

    private MapsInitializer() {
    }

    /** Returns 0, ConnectionResult.SUCCESS. */
    public static int initialize(Context context, Renderer preferredRenderer, OnMapsSdkInitializedCallback callback) {
        if (callback != null) callback.onMapsSdkInitialized(preferredRenderer == null ? Renderer.LEGACY : preferredRenderer);
        return 0;
    }
}
