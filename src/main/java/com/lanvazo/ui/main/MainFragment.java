/*
 * Serves as the home screen. Its buttons navigate to the map, search, favorites and visit screens,
 * and a permission button asks MainActivity to check the location permission. The permission
 * button's visibility is recomputed when the view is created and on every resume, so it hides once
 * the permission is granted.
 */
package com.lanvazo.ui.main;

import app.playground.ui.PlaygroundViewModel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import com.lanvazo.R;
import com.lanvazo.activities.MainActivity;
import com.lanvazo.activities.PlaygroundActivity;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

public class MainFragment extends Fragment {
    private NavController navController;
    private Button locationPermissionButton;
    private PlaygroundViewModel viewModel;

    private void onFindNearMeClick(View view) {
        viewModel.clearDetails();
        navController.navigate(R.id.mapFragment);
    }

    /**
     * The button is visible only while MainActivity reports the location permission missing.
     */
    private void updateLocationButton() {
        if (((MainActivity) requireActivity()).lacksLocationPermission()) {
            locationPermissionButton.setVisibility(View.VISIBLE);
        } else {
            locationPermissionButton.setVisibility(View.GONE);
        }
    }

    private void onVisitClick(View v) {
        navController.navigate(R.id.visitFragment);
    }

    /**
     * Public and empty so that the framework can recreate the fragment.
     */
    public MainFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        // Scoped to the host activity, so clearDetails in onFindNearMeClick acts on the same
        // instance that other fragments of that activity obtain.
        viewModel = new ViewModelProvider((PlaygroundActivity) requireActivity()).get(PlaygroundViewModel.class);
        navController = NavHostFragment.findNavController(this);
        Button findPlaygroundNearMeButton = v.findViewById(R.id.findPlaygroundsNearMe);
        findPlaygroundNearMeButton.setOnClickListener(this::onFindNearMeClick);

        // Request Location permissions when needed
        locationPermissionButton = v.findViewById(R.id.request_location_permissions);
        // The click sets MainActivity's force-location-dialog flag before asking it to check the
        // permission, so the check runs with the flag already set.
        locationPermissionButton.setOnClickListener(this::onRequestLocationPermissions);

        // Go to the Advanced Search Fragment
        Button searchButton = v.findViewById(R.id.advanced_search_button);
        // This listener looks up the NavController from the clicked view when it is clicked, while
        // the other buttons use the controller stored in navController.
        searchButton.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.searchFragment, null));

        //Go to the Favorites fragment
        Button favoritesButton = v.findViewById(R.id.favorites);
        favoritesButton.setOnClickListener(this::onFavoritesClick);

        // Go to the Visits Fragment
        Button visitsButton = v.findViewById(R.id.main_visits_button);
        visitsButton.setOnClickListener(this::onVisitClick);

        updateLocationButton();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again here because the permission can change while this screen is paused, for
        // example after the system permission dialog closes.
        updateLocationButton();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // Navigate to the Favorites Fragment
    public void onFavoritesClick(View view) {
        navController.navigate(R.id.favoritesFragment);
    }

    // Event Handler for requesting permission
    public void onRequestLocationPermissions(View view) {
        ((MainActivity) getActivity()).setForceLocationDialog(true);
        ((MainActivity) getActivity()).checkLocationPermission(false);
    }

}
