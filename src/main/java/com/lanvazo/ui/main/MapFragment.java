package com.lanvazo.ui.main;

import app.playground.ui.PlaygroundViewModel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;

import callbacks.MapLoadedCallback;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanvazo.PlaygroundMapFragment;
import com.lanvazo.PlaygroundRecord;
import com.lanvazo.PlaygroundUtils;
import com.lanvazo.R;
import com.lanvazo.ApiResult;
import com.lanvazo.activities.AddOrUpdatePlaygroundActivity;
import com.lanvazo.activities.DetailsActivity;
import com.lanvazo.activities.MainActivity;
import com.lanvazo.activities.PlaygroundActivity;
import com.lanvazo.tasks.PlaygroundSearchRequest;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This is the map fragment.
 * It opens the search screen on click of the FAB and shows the results on the map.
 * It also handles the playground details popup and call to fetch the playground data.
 * It also handles the call to open the add playgrounds activity.
 * It also handles the call to open the directions to playground in Google Maps.
 * It also handles the call to open the playground details activity.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * the markers on the map and the playgrounds they show
     */
    private HashMap<Marker, PlaygroundRecord> markerPlaygrounds;
    /**
     * Holds one entry per playground_id already on the map, so repeated fetches of overlapping
     * areas do not add duplicate markers. Replaced with an empty array whenever the map is
     * cleared.
     */
    private SparseArray<PlaygroundRecord> playgroundsById;

    private GoogleMap map;
    private ProgressBar loader;
    private LatLng searchLocation;
    private Marker selectedMarker;

    private String searchName;
    private String searchFeatures;

    private TextView searchParamsView;

    private PlaygroundViewModel searchViewModel;

    private FloatingActionButton infoFab;
    private FloatingActionButton directionsFab;
    private PlaygroundMapFragment mapFragment;
    private NavController navController;

    /**
     * Set only in onResume. The location observer moves the camera only while this is true.
     */
    private boolean cameraPending;

    private PlaygroundRecord selectedPlayground;

    private PlaygroundRecord[] playgrounds;

    private int zoomLevel;

    private PlaygroundSearchRequest searchTask;

    private MenuProvider menuProvider;
    private MenuHost activity;


    /**
     * clears the search details for this fragment when selected from the map overlay
     */
    private void clearDetails() {
        // Empty strings rather than null, because updateSearchSummary and the name and feature
        // filters rely on isEmpty.
        searchName = "";
        searchFeatures = "";

        searchViewModel.clearDetails();
        searchParamsView.setVisibility(View.GONE);
        // Marking the search as changed makes the following onCameraChanged clear the markers and
        // refetch without the removed filters.
        searchViewModel.setChanged(true);
        onCameraChanged();
    }

    /**
     * opens the details activity for the given playground, or for the selected one if none is given
     *
     * @param selectedPlayground the playground selected from the marker on map
     */
    private void openDetails(PlaygroundRecord selectedPlayground) {
        Intent intent = new Intent(requireActivity(), DetailsActivity.class);
        // A null argument falls back to the current selection. If both are null, no activity is
        // started.
        if (selectedPlayground != null || this.selectedPlayground != null) {
            if (selectedPlayground == null) selectedPlayground = this.selectedPlayground;
            intent.putExtra("playground_id", selectedPlayground.playground_id);
            // The rating extra is sent only when positive, so a zero rating is left out of the
            // intent.
            if (selectedPlayground.rating > 0) {
                intent.putExtra("playground_rating", selectedPlayground.rating);
            }
            startActivity(intent);
        }
    }


    /**
     * updates the search summary with the search parameters located on map overlay
     *
     * @param root the view of the fragment
     */
    private void updateSearchSummary(View root) {

        searchLocation = searchViewModel.getLocation();
        searchName = searchViewModel.getSlug();
        searchFeatures = searchViewModel.getValueList();

        //updates the text view with the search parameters
        searchParamsView.setVisibility(View.GONE);
        // Default zoom is 13. With a name or feature filter it drops to 12, one step further out,
        // so a wider area is shown. moveCamera reads this value.
        zoomLevel = 13;
        if (!searchName.isEmpty() || !searchFeatures.isEmpty()) {
            searchParamsView.setVisibility(View.VISIBLE);
            zoomLevel = 12;
            String searchBy = getResources().getString(R.string.search_by);
            if (!searchName.isEmpty())
                searchBy = searchBy.concat(String.format(getResources().getString(R.string.playground_name_search), searchName));

            if (!searchFeatures.isEmpty())
                searchBy = searchBy.concat(String.format(getResources().getString(R.string.search_features), searchFeatures));

            // Trim removes leading or trailing spaces left by the concatenated format strings.
            searchParamsView.setText(searchBy.trim());
        }

    }

    /**
     * Fetches the playgrounds from the server using the passed-in northeast and southwest latitude
     * and longitude values
     *
     * @param northeast the northeast latitude and longitude values
     * @param southwest the southwest latitude and longitude values
     * @param query     the playground name to search for
     * @param features  the features to search for
     */
    private void fetchPlaygrounds(LatLng northeast, LatLng southwest, String query, String features) {

        // Each fetch creates its own single-thread executor, shut down once its search is queued.
        // The search runs off the main thread and the handler brings the result back to it.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        // When offline, no search runs: the dialog's retry button calls fetchPlaygrounds again
        // with the same bounds and filters. Cancel only dismisses the dialog.
        if (((MainActivity) requireActivity()).isNetworkAvailable()) {
            showLoader();
            ((MainActivity) requireActivity()).toast.cancel();
        } else {
            AlertDialog.Builder builder = ((MainActivity) requireActivity()).createNetworkUnavailableDialog();
            builder.setPositiveButton(getResources().getString(R.string.try_again), (dialog, which) ->
                    retryFetch(northeast, southwest, query, features, dialog, which));
            builder.setNegativeButton(getResources().getString(R.string.cancel), MapFragment::cancelRetry);
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        // Stored in a field; the worker runs this fetch's own request, even if a later fetch
        // replaces the field first.
        searchTask = new PlaygroundSearchRequest(northeast, southwest, query, features);
        PlaygroundSearchRequest request = searchTask;

        executor.execute(new Runnable() {

            @Override
            public void run() {

                ApiResult serverResult = request.search();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The user may have left the map while the search ran.
                        if (!isAdded()) return;
                        // An error takes priority over the response code. A 204 shows a "no
                        // playgrounds" toast, a 200 is parsed into markers, and any other code
                        // only hides the loader.
                        if (serverResult.getError() != null) {
                            PlaygroundUtils.systemProblem(requireActivity(), serverResult.getError());
                        } else if (serverResult.getServerResponseCode() == 204) {
                            ((MainActivity) requireActivity()).toast.cancel();
                            ((MainActivity) requireActivity()).toast = Toast.makeText(requireActivity(), getResources().getString(R.string.no_playgrounds_in_area), Toast.LENGTH_LONG);
                            ((MainActivity) requireActivity()).toast.show();

                        } else if (serverResult.getServerResponseCode() == 200) {
                            Gson gson = new GsonBuilder().create();
                            Type type = new TypeToken<PlaygroundRecord[]>() {
                            }.getType();

                            // The response body is a JSON array of playground records.
                            playgrounds = gson.fromJson(serverResult.getResult(), type);

                            // Adds markers only for ids not yet in playgroundsById. Existing
                            // markers stay in place.
                            placeMarkers();
                        }
                        // Runs in every branch, so the loader never stays visible after a
                        // response.
                        hideLoader();
                    }
                });
            }
        });
        executor.shutdown();
    }

    private void hideLoader() {
        loader.setVisibility(View.INVISIBLE);
    }

    private void retryFetch(LatLng northeast, LatLng southwest, String query, String features, DialogInterface dialog, int which) {
        fetchPlaygrounds(northeast, southwest, query, features);
    }

    private static void cancelRetry(DialogInterface dialog, int which) {
        // do nothing
    }

    /**
     * Clears the search parameters when the search summary is clicked
     *
     * @param view the view
     */
    private void onSearchParamsClicked(View view) {
        clearDetails();
    }

    /**
     * Hides the info buttons on closing the info window on the map
     *
     * @param marker the marker that was selected
     */
    private void hideInfoButtons(Marker marker) {
        infoFab.setVisibility(View.GONE);
        directionsFab.setVisibility(View.GONE);
    }

    /**
     * Opens the playground details activity for the selected marker
     *
     * @param marker the marker that was selected
     */
    private void onMarkerSelected(Marker marker) {
        // Null when the marker is not in markerPlaygrounds. openDetails then falls back to the
        // earlier selection.
        selectedPlayground = markerPlaygrounds.get(marker);
        openDetails(selectedPlayground);
    }

    /**
     * Navigates to the search fragment on clicking the search playground button
     *
     * @param view the view
     */
    private void onSearchFabClicked(View view) {
        navigateToSearch();
    }

    /**
     * Opens the directions to the selected playground
     *
     * @param view the view
     */
    private void onDirectionsClicked(View view) {
        openDirections();
    }

    /**
     * Handles the info button click for the selected marker
     *
     * @param view the view
     */
    private void onInfoClicked(View view) {
        openDetails(selectedPlayground);
    }

    /**
     * Moves the camera to the specified position on the map
     *
     * @param position the position to move the camera to
     * @param animated true to animate the camera movement, false to move the camera instantly
     */
    private void moveCamera(LatLng position, boolean animated) {
        // A null position, such as no search location and no current fix yet, leaves the camera
        // where it is.
        if (position != null) {
            // 500 ms when animated. A 1 ms duration gives an effectively instant move through the
            // same animateCamera call.
            int duration = animated ? 500 : 1;
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoomLevel), duration, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    /**
     * Places all markers on the map
     */
    private void placeMarkers() {
        for (PlaygroundRecord record : playgrounds) {
            // Skips playgrounds already shown. Ids are kept in the SparseArray, so an id seen in
            // an earlier response is not placed again.
            if (playgroundsById.get(record.playground_id) == null) {
                playgroundsById.put(record.playground_id, record);
                boolean isAdded = false;
                // The added-id list may be null. In that case every marker is placed as not added.
                if (searchViewModel.getAddedIds() != null) {
                    isAdded = searchViewModel.getAddedIds().contains(record.playground_id);
                }
                Marker marker = mapFragment.placeMarker(map, record, searchViewModel.getSlug(), searchViewModel.getValueCount(), isAdded);
                // Keeps the marker-to-record mapping that click and info-window handlers use to
                // find the playground.
                markerPlaygrounds.put(marker, record);
            }
        }
    }

    /**
     * Initializes the FABs (Floating Action Buttons) on the map
     *
     * @param view the view containing the FABs
     */
    private void initFabs(View view) {
        FloatingActionButton searchFab = view.findViewById(R.id.map_search_fab);
        searchFab.setOnClickListener(this::onSearchFabClicked);
        directionsFab = view.findViewById(R.id.map_directions_fab);
        directionsFab.setOnClickListener(this::onDirectionsClicked);
        infoFab = view.findViewById(R.id.map_info_fab);
        infoFab.setOnClickListener(this::onInfoClicked);
    }

    /**
     * Gets the map fragment view and sets the on-map-ready callback
     */
    private void initMap() {
        // The lookup tables must exist before getMapAsync, because onMapReady and the camera-idle
        // fetch use them.
        playgroundsById = new SparseArray<>();
        markerPlaygrounds = new HashMap<>();
        mapFragment = (PlaygroundMapFragment) getChildFragmentManager().findFragmentById(R.id.pg_map);
        // The map arrives asynchronously in onMapReady. Until then map is null, which
        // openAddPlayground and onResume check for.
        mapFragment.getMapAsync(this);
    }

    private void showLoader() {
        loader.setVisibility(View.VISIBLE);
    }

    /**
     * opens the add playground activity on clicking the add playground button in menu button in top right
     */
    public void openAddPlayground() {
        Intent intent = new Intent(requireActivity(), AddOrUpdatePlaygroundActivity.class);
        intent.putExtra("type", "add");
        // The current camera centre is passed as the starting coordinates. If the map is not ready
        // yet, the extras are left out.
        if (map != null) {
            LatLng center = map.getCameraPosition().target;
            intent.putExtra("map_latitude", center.latitude);
            intent.putExtra("map_longitude", center.longitude);
        }
        startActivity(intent);
    }

    /**
     * navigates to the search fragment
     */
    public void navigateToSearch() {
        navController.navigate(R.id.map_to_search);
    }

    /**
     * opens the directions to the selected playground in Google Maps
     */
    public void openDirections() {
        if (selectedPlayground != null) {
            // daddr sets the destination as "latitude,longitude". The component pins the intent to
            // the Google Maps app, and isCallable decides whether it can be started.
            Intent directionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?f=d&daddr=" + selectedPlayground.latitude + "," + selectedPlayground.longitude));
            directionIntent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
            if (PlaygroundUtils.isCallable(requireContext(), directionIntent)) {
                startActivity(directionIntent);
            } else {
                ((MainActivity) requireActivity()).toast = Toast.makeText(requireActivity(), getResources().getString(R.string.toast_get_directions_problem), Toast.LENGTH_LONG);
                ((MainActivity) requireActivity()).toast.show();
            }
        } else {
            ((MainActivity) requireActivity()).toast = Toast.makeText(requireActivity(), getResources().getString(R.string.system_problem_retrieving_address), Toast.LENGTH_LONG);
            ((MainActivity) requireActivity()).toast.show();
        }
    }

    /**
     * Handles the camera changed event on the map
     */
    public void onCameraChanged() {
        // Runs on every camera idle, including after the initial move, so each pan or zoom
        // triggers a refetch for the visible bounds.
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        LatLng ne = bounds.northeast;
        LatLng sw = bounds.southwest;

        //check whether the visible area is too large
        double diffLat = Math.abs(ne.latitude - sw.latitude);
        double diffLon = Math.abs(ne.longitude - sw.longitude);
        // A span over 0.268 degrees on either axis counts as too far out. For example, 0.30° of
        // latitude clears the map, shows the zoom toast and skips the fetch, while 0.20° × 0.25°
        // fetches.
        boolean tooZoomed = diffLat > PlaygroundUtils.MAX_SPREAD || diffLon > PlaygroundUtils.MAX_SPREAD;
        if (tooZoomed || searchViewModel.isChanged()) {
            // Resetting the flag means one search change causes a single clear, not a clear on
            // every later idle.
            searchViewModel.setChanged(false);

            // clear the selection and the markers on the map
            selectedMarker = null;
            hideLoader();
            map.clear();
            playgroundsById = new SparseArray<>();
            markerPlaygrounds.clear();

            hideLoader();
            map.clear();
            playgroundsById = new SparseArray<>();

            if (tooZoomed) {
                ((MainActivity) requireActivity()).toast.cancel();
                ((MainActivity) requireActivity()).toast = Toast.makeText(requireActivity(), getResources().getString(R.string.toast_zoom_to_see_playgrounds), Toast.LENGTH_LONG);
                ((MainActivity) requireActivity()).toast.show();
            }
        }
        // The fetch also follows a clear, so the area is reloaded with the new filters.
        if (!tooZoomed) {
            fetchPlaygrounds(ne, sw, searchName, searchFeatures);
        }
    }

    /**
     * Handles the map ready event, setting up map behavior and callbacks
     *
     * @param googleMap the initialized map
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        map = googleMap;

        // The my-location layer is enabled only when the permission check returns true.
        if (((MainActivity) requireActivity()).checkLocationPermission(false)) {
            map.setMyLocationEnabled(true);
        }
        map.setOnMapLoadedCallback(new MapLoadedCallback(this));

        // An explicitly searched location takes priority. Otherwise the latest device location
        // from the live data is used.
        if (searchViewModel.getLocation() != null) {
            searchLocation = searchViewModel.getLocation();
        } else {
            searchLocation = searchViewModel.getLocationLiveData().getValue();
        }
        // An instant move, whose finish fires camera idle and so the first fetch.
        moveCamera(searchLocation, false);

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                MapFragment.this.onCameraChanged();
            }
        });

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                selectedPlayground = markerPlaygrounds.get(marker);

                // Hides the previous info window so at most one is open at a time.
                if (selectedMarker != null) {
                    selectedMarker.hideInfoWindow();
                }

                selectedMarker = marker;
                marker.showInfoWindow();

                infoFab.setVisibility(View.VISIBLE);
                directionsFab.setVisibility(View.VISIBLE);

                // Returning true consumes the click, so the map's default handling of centring and
                // showing the window does not run. The window and buttons are shown here instead.
                return true;
            }

        });
        // Closing the info window hides both buttons again.
        map.setOnInfoWindowCloseListener(this::hideInfoButtons);
        map.setOnInfoWindowClickListener(this::onMarkerSelected);
    }

    /**
     * Creates the map fragment view and sets up the map and playground data
     *
     * @param inflater           the layout inflater
     * @param container          the view container
     * @param savedInstanceState bundle of the saved instance state
     * @return the view for the fragment
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_map, container, false);

        initFabs(root);

        navController = FragmentKt.findNavController(this);

        loader = root.findViewById(R.id.loader);

        searchParamsView = root.findViewById(R.id.search_parameters_layout);

        searchParamsView.setOnClickListener(this::onSearchParamsClicked);

        // Scoped to the activity, so this fragment and SearchFragment share one view model
        // instance and its search parameters.
        searchViewModel = new ViewModelProvider(((PlaygroundActivity) requireActivity())).get(PlaygroundViewModel.class);
        // Must run after searchParamsView is assigned, because it sets that view's visibility and
        // text.
        updateSearchSummary(root);

        if (((MainActivity) requireActivity()).checkLocationPermission(true)) {
            ((MainActivity) requireActivity()).showLocationServicesDialog(false);
            ((MainActivity) requireActivity()).checkPlayServices();
        }

        Observer<LatLng> locationObserver = new Observer<LatLng>() {
            @Override
            public void onChanged(LatLng latLng) {
                // Ignores location updates until the map exists and onResume has marked the camera
                // as pending.
                if (map != null && cameraPending) {
                    if (latLng != null) {
                        moveCamera(latLng, true);
                    }
                }
            }
        };

        // Observed with the view's lifecycle, so the observer ends when this view is destroyed.
        searchViewModel.getLocationLiveData().observe(getViewLifecycleOwner(), locationObserver);

        activity = (MenuHost) requireActivity();

        menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clears existing items so only this fragment's menu is shown.
                menu.clear();
                menuInflater.inflate(R.menu.map_fragment, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_add_playground) {
                    openAddPlayground();
                    return true;
                }
                return false;
            }
        };

        // Without Play Services the map is never requested and map stays null.
        if (((MainActivity) requireActivity()).checkPlayServices()) {
            initMap();
        }

        return root;
    }

    @Override
    public void onPause() {
        // Remove the menu provider when the fragment is paused
        activity.removeMenuProvider(menuProvider);
        super.onPause();
    }


    /**
     * Resumes the map fragment view and refreshes the playgrounds on the map
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onResume() {
        activity.addMenuProvider(menuProvider);
        if (map != null) {
            if (!map.isMyLocationEnabled() && !((MainActivity) requireActivity()).lacksLocationPermission()) {
                map.setMyLocationEnabled(true);
                cameraPending = true; // Set a boolean to check if camera is pending
            }
            // Refreshes markers on return, for example when coming back from the search screen
            // with new parameters.
            this.onCameraChanged();
        }
        super.onResume();
    }

    /**
     * Starts the map fragment
     */
    @Override
    public void onStart() {
        super.onStart();
    }

}
