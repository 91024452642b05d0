// Stand-in for the Google Maps SDK (play-services-maps): a fragment showing a plain map area (one colour, no tiles) that hands its GoogleMap to getMapAsync callbacks.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private static final int MAP_AREA_COLOUR = 0xFFDDE8D0;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View area = new View(inflater.getContext());
        area.setBackgroundColor(MAP_AREA_COLOUR);
        map = new GoogleMap(area);
        handler.post(this::handOver);
        return area;
    }

    @Override
    public void onDestroyView() {
        map = null;
        super.onDestroyView();
    }

    /** The callback runs on the main looper once this fragment's view (and so its map) exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (map != null) handler.post(this::handOver);
    }

    private void handOver() {
        GoogleMap ready = map;
        if (ready == null) return;
        while (!waiting.isEmpty()) waiting.remove(0).onMapReady(ready);
        handler.post(ready::loaded);
    }
}
