package com.lanvazo;

import android.graphics.drawable.VectorDrawable;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The map of the map screen, placing one pin per playground.
 */
public class PlaygroundMapFragment extends SupportMapFragment {

    /**
     * A visited playground gets the visit pin; one matching every searched feature (its match
     * count equals the number searched) the match pin; any other the default pin. The name search
     * is done by the server, so every record shown already matches the slug.
     */
    public Marker placeMarker(GoogleMap map, PlaygroundRecord record, String slug, int valueCount, boolean isAdded) {
        int pin = R.drawable.map_pin_default;
        if (isAdded) {
            pin = R.drawable.map_pin_verified_visit;
        } else if (valueCount > 0 && record.match == valueCount) {
            pin = R.drawable.map_pin_match;
        }
        VectorDrawable drawable = (VectorDrawable) ContextCompat.getDrawable(requireContext(), pin);
        return map.addMarker(new MarkerOptions()
                .position(record.getLatLong())
                .title(record.getName())
                .icon(BitmapDescriptorFactory.fromBitmap(PlaygroundUtils.getBitmap(drawable, getResources().getDisplayMetrics().density))));
    }
}
