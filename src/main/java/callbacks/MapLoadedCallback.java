package callbacks;

import com.google.android.gms.maps.GoogleMap;
import com.lanvazo.ui.main.MapFragment;

/**
 * Once the map has loaded, fetches the playgrounds of the visible area.
 */
public class MapLoadedCallback implements GoogleMap.OnMapLoadedCallback {

    private final MapFragment fragment;

    public MapLoadedCallback(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMapLoaded() {
        // The map may finish loading after the user has left the screen.
        if (fragment.isAdded()) {
            fragment.onCameraChanged();
        }
    }
}
