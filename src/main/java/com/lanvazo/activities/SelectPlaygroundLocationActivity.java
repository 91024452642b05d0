/*
 * Lets the user pick a playground's position on a map and returns the playground with updated
 * Latitude and Longitude. onCreate reads the playground and requests the map; onMapReady centres
 * the camera, starts a street-view load and installs tap and drag listeners that write each new
 * position into the same playground object. Each tap starts a new StreetViewTask, and onStop
 * cancels the latest one if it is still running. confirmSelection returns the playground with
 * RESULT_OK, and cancelSelection returns RESULT_CANCELED.
 */
package com.lanvazo.activities;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanvazo.Playground2;
import com.lanvazo.R;
import com.lanvazo.tasks.StreetViewTask;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

public class SelectPlaygroundLocationActivity extends PlaygroundActivity implements OnMapReadyCallback {

    /**
     * Holds only the most recent task; starting a new one on a tap does not cancel the one before
     * it.
     */
    private StreetViewTask streetViewTask;
    private GoogleMap map;
    private Playground2 playground;
    private boolean mapCentered = false;
    private FusedLocationProviderClient locationClient;
    private ImageView streetViewImage;
    private TextView streetViewHeader;
    private TextView streetViewInfo;
    private ProgressBar streetViewLoader;
    private TextView locationInfo;

    private void loadStreetView() {
        // A new task is built for each load because an AsyncTask instance can be executed only
        // once.
        streetViewTask = new StreetViewTask(playground, streetViewImage, streetViewHeader,
                streetViewInfo, streetViewLoader, 2, this);
        streetViewTask.execute();
    }

    private void initStreetViewViews() {
        streetViewImage = findViewById(R.id.streetView);
        streetViewInfo = findViewById(R.id.streetView_info);
        streetViewHeader = findViewById(R.id.streetView_header);
        streetViewLoader = findViewById(R.id.streetView_loader);
        locationInfo = findViewById(R.id.location_info);
    }

    private void moveMapToLocation(Location location) {
        // A null location, meaning no last fix is known, leaves the camera where onMapReady put
        // it. Otherwise it zooms to level 13 over 1 ms.
        if (location != null) {
            LatLng latLng = new LatLng(location.getLatitude(),
                    location.getLongitude());
            mapCentered = true;
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13), 1, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_playground_location);
        
        // Must not be null: onMapReady and confirmSelection read its fields without checking.
        playground = getIntent().getParcelableExtra("playground");
        
        initStreetViewViews();
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        supportMapFragment.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_playground_location, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cancel:
            // Cancel and the Up button both end with RESULT_CANCELED.
            case android.R.id.home:
                cancelSelection();
                break;
            case R.id.action_confirm:
                confirmSelection();
                break;
        }
        return true;
    }

    public void streetView(View view) {
        openStreetView(playground);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels with interruption only when the task has not finished, so a finished task is
        // left alone.
        if (streetViewTask != null &&
                streetViewTask.getStatus() != AsyncTask.Status.FINISHED) {
            streetViewTask.cancel(true);
        }
    }

    public void cancelSelection() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    public void confirmSelection() {
        // A coordinate that is exactly 0 counts as unset, so the toast is shown and the screen
        // stays open.
        if (playground.Latitude == 0 || playground.Longitude == 0) {
            Toast.makeText(getApplicationContext(),"Please select a playground location",Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("playground", playground);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Fixed starting centre, used when the playground has no coordinates and no device
        // location arrives.
        LatLng latLng = new LatLng(40.7128, -74.0059);
        // An existing playground (PlaygroundId above 0) gets a draggable marker at its stored
        // position; a new one with coordinates is only centred on.
        if (playground.Latitude != 0 || playground.Longitude != 0) {
            if (playground.PlaygroundId > 0) {
                map.addMarker(new MarkerOptions()
                        .position(playground.getLatLong())
                        .draggable(true));
            }
            latLng = new LatLng(playground.Latitude, playground.Longitude);
        }
        try {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            // Without location permission this throws SecurityException, which the catch below
            // handles. The last-location request is asynchronous, so when it succeeds it moves the
            // camera after the animation further down.
            map.setMyLocationEnabled(true);
            if (locationClient != null && (playground.Latitude == 0 && playground.Longitude == 0)) {
                locationClient.getLastLocation().addOnSuccessListener(this, location -> moveMapToLocation(location));
            }
        } catch (SecurityException e) {
            if (playground.Latitude == 0 && playground.Longitude == 0) {
                Toast.makeText(getApplicationContext(),"Please enable location services to start the map where you are currently, until then... New York!",Toast.LENGTH_LONG).show();
            }
        }
        mapCentered = true;
        // Runs even when a device location is pending, so the map first shows the playground's
        // coordinates or the fixed centre.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13), 1, null);

        // Starts with the playground's current coordinates, even when both are still 0.
        loadStreetView();

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Clearing first keeps exactly one marker on the map, including removing the
                // original marker of an existing playground.
                map.clear();
                map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .draggable(true));
                playground.Latitude = latLng.latitude;
                playground.Longitude = latLng.longitude;
                // The flag is reset on the shared playground object before the new street-view
                // task is built from it.
                playground.isStreetViewLoaded = false;
                loadStreetView();
                locationInfo.setText(getResources().getString(R.string.move_marker));
                map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        });

        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // Only the coordinates are updated when a drag ends; unlike a tap, this does not
                // reload the street view or change the info text.
                LatLng latLng = marker.getPosition();
                playground.Latitude = latLng.latitude;
                playground.Longitude = latLng.longitude;
            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }
        });
    }
}
