package com.lanvazo.ui.main;

import app.playground.ui.PlaygroundViewModel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanvazo.PlaygroundAttribute;
import com.lanvazo.PlaygroundConstants;
import com.lanvazo.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * the main fragment for the search screen.
 * it can be opened from the map fragment via search button,
 * or from the menu toolbar button
 * it includes the advanced search functions to search with more than 1 parameter for name and/or address and/or features
 */
public class SearchFragment extends Fragment {

    /**
     * the input fields for the search address and name
     * the geocoded location of the typed address
     * the progress dialog
     * the address list for the location
     * the nav controller
     * the layouts holding the attribute columns
     */
    private EditText addressInput;
    private EditText nameInput;
    private LatLng addressLocation;
    private ProgressDialog progressDialog;
    private List<Address> addresses;
    private NavController navController;
    private LinearLayout equipmentColumns;
    private LinearLayout agesColumns;
    private LinearLayout amenitiesColumns;
    private LinearLayout surfacesColumns;

    /**
     * the view model for the playground data
     */
    private PlaygroundViewModel viewModel;

    /**
     * handles the search button click
     *
     * @param view the view
     */
    private void onSearchFabClicked(View view) {
        onSearch(view);
    }

    /**
     * handles the editor action of a search field
     *
     * @param actionId        the action id for the search button
     * @param v               the TextView field
     * @param pressedActionId the action id of the pressed key
     * @param event           the event for the search button
     * @return true if the event was handled, false otherwise
     */
    private boolean onEditorAction(int actionId, TextView v, int pressedActionId, KeyEvent event) {
        if (pressedActionId == actionId) {
            onSearch(v);
            return true;
        }
        return false;
    }

    /**
     * populates the attribute columns
     *
     * @param category the category to populate the columns for
     * @param firstColumn  the first column
     * @param secondColumn the second column
     */
    private void populateAttributeColumns(int category, LinearLayout firstColumn, LinearLayout secondColumn) {
        // A resume with the same view keeps the boxes it already holds, and their checks.
        if (firstColumn.getChildCount() > 0) return;
        // The category is an index into PlaygroundConstants.ATTRIBUTE_CATEGORIES. onResume passes
        // 0 to 3.
        String[] attributes = PlaygroundAttribute.getCategoryAttributes(PlaygroundConstants.ATTRIBUTE_CATEGORIES[category]);
        String selected = viewModel.getValueList();
        // The stored list is comma separated. "Swings,Slide" becomes ["Swings", "Slide"]. An empty
        // list becomes [""], which matches no attribute.
        List<String> items = Arrays.asList(selected.split(","));

        for (int i = 0; i < attributes.length; i++) {
            // Attributes alternate between columns: indexes 0, 2 and 4 go to firstColumn, and 1, 3
            // and 5 go to secondColumn.
            LinearLayout target = (i % 2 == 0) ? firstColumn : secondColumn;

            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setText(attributes[i]);
            checkBox.setId(i);
            if (items != null) {
                checkBox.setChecked(items.contains(attributes[i]));
            }
            target.addView(checkBox);
        }
    }

    /**
     * setup the EditText for when Enter button is hit (or pressed) in the keyboard
     *
     * @param input          the field to setup the key handler for
     * @param searchActionId the action id for the search button clicks
     * @param reset          the button that clears the field
     */
    private void setupSearchField(EditText input, int searchActionId, Button reset) {

        // Only the configured IME action, here search, triggers onSearch. Other actions are left
        // unhandled by returning false.
        input.setOnEditorActionListener((v, actionId, event) -> onEditorAction(searchActionId, v, actionId, event));

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                reset.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                // Any edit in either field drops the geocoded location, so stale coordinates are
                // never reused for changed input.
                addressLocation = null;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    /**
     * sets the view model and navigates back to the map with search parameters.  if the address is not being geocoded, this method is called directly
     */
    private void searchAndNavigate() {
        String name = nameInput.getText().toString();
        String features = collectCheckedAttributes();
        String address = addressInput.getText().toString();

        // Null when no address was typed or it was not geocoded. The map then falls back to the
        // device location from the live data.
        viewModel.setLocation(address.isEmpty() || addressLocation == null ? null : addressLocation);
        viewModel.setSlug(name);
        viewModel.setValueList(features);
        viewModel.setName("Advanced Search");

        // Back on the map, the summary and the camera-idle fetch read these view model values.
        navController.navigate(R.id.mapFragment);

    }

    /**
     * collects the checked attributes from the columns and returns them as a string
     *
     * @return the string representation of the checked attributes
     */
    private String collectCheckedAttributes() {
        // Categories are appended in a fixed order: equipment, ages, amenities, then surfaces.
        String features = "";
        features = appendCheckedAttributes(features, equipmentColumns);
        features = appendCheckedAttributes(features, agesColumns);
        features = appendCheckedAttributes(features, amenitiesColumns);
        features = appendCheckedAttributes(features, surfacesColumns);
        return features;
    }

    private String appendCheckedAttributes(String features, LinearLayout columns) {
        String result = features;

        for (int i = 0; i < columns.getChildCount(); i++) {
            // Each child of the category layout must be a LinearLayout column holding only
            // CheckBoxes, or these casts throw.
            LinearLayout column = (LinearLayout) columns.getChildAt(i);
            for (int j = 0; j < column.getChildCount(); j++) {
                CheckBox checkBox = (CheckBox) column.getChildAt(j);
                if (checkBox.isChecked()) {
                    // Commas go only between entries. "Swings" followed by "Sand" gives
                    // "Swings,Sand", and nothing checked gives "".
                    if (!result.isEmpty()) result += ",";
                    result = result.concat((String) checkBox.getText());
                }
            }
        }

        return result;
    }

    /**
     * clears the query field
     *
     * @param view the view
     */
    private void clearNameInput(View view) {
        nameInput.setText("");
    }

    /**
     * clears the address field
     *
     * @param view the view
     */
    private void clearAddressInput(View view) {
        addressInput.setText("");
    }

    /**
     * search handler.  does validation and then calls the geocode address if the user has typed an address, otherwise sets view model and goes back to map.
     *
     * @param v the view
     */
    public void onSearch(View v) {
        String address = addressInput.getText().toString();

        // A typed address cannot be searched without a geocoder, so the search stops here.
        if (!address.isEmpty() && !Geocoder.isPresent()) {
            Log.e(getClass().getName(), "No geocoding available");
            Toast.makeText(getContext(), "No geocoder available to look up address. You will be unable to perform a search by address.", Toast.LENGTH_LONG).show();
            return;
        } else if (!address.isEmpty()) {
            // The dialog is cancelled in the main-thread callback of geocodeAddress, in every
            // branch.
            progressDialog = ProgressDialog.show(getContext(), "", "Finding Playgrounds...");

            // Navigation happens later, after geocoding succeeds.
            geocodeAddress(v, address);
            return;
        }

        //no address typed, so the search needs the current location
        if (viewModel.getLocationLiveData().getValue() == null) {
            addressInput.setError(getResources().getString(R.string.current_location_error));
            new AlertDialog.Builder(getContext())
                    .setTitle(getResources().getString(R.string.current_location_error))
                    .setMessage(getResources().getString(R.string.current_location_error_message))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        } else {
            searchAndNavigate();
        }
    }



    /**
     * called when the fragment is created
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
        }
    }

    /**
     * called when the fragment is created
     *
     * @param inflater           the layout inflater
     * @param container          the view container
     * @param savedInstanceState the saved instance state
     * @return the view
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search, container, false);
        navController = FragmentKt.findNavController(this);

        viewModel = new ViewModelProvider(requireActivity()).get(PlaygroundViewModel.class);

        // for address
        addressInput = root.findViewById(R.id.search_address);
        setupSearchField(addressInput, EditorInfo.IME_ACTION_SEARCH, root.findViewById(R.id.search_address_clear));
        //for name
        nameInput = root.findViewById(R.id.playground_name);
        setupSearchField(nameInput, EditorInfo.IME_ACTION_SEARCH, root.findViewById(R.id.playground_name_clear));

        Button nameClear = root.findViewById(R.id.playground_name_clear);
        nameClear.setOnClickListener(this::clearNameInput);

        Button addressClear = root.findViewById(R.id.search_address_clear);
        addressClear.setOnClickListener(this::clearAddressInput);

        FloatingActionButton searchFab = root.findViewById(R.id.search_fab);
        searchFab.setOnClickListener(this::onSearchFabClicked);

        return root;
    }

    /**
     * inits the vars for the fragment
     */
    @Override
    public void onResume() {
        View root = getView();
        // Checkbox states are taken from the view model's value list each time the columns are
        // filled.
        equipmentColumns = root.findViewById(R.id.search_equipment_columns);
        agesColumns = root.findViewById(R.id.search_ages_columns);
        amenitiesColumns = root.findViewById(R.id.search_amenities_columns);
        surfacesColumns = root.findViewById(R.id.search_surfaces_columns);

        populateAttributeColumns(0, root.findViewById(R.id.search_equipment_column_1), root.findViewById(R.id.search_equipment_column_2));
        populateAttributeColumns(1, root.findViewById(R.id.search_ages_column_1), root.findViewById(R.id.search_ages_column_2));
        populateAttributeColumns(2, root.findViewById(R.id.search_amenities_column_1), root.findViewById(R.id.search_amenities_column_2));
        populateAttributeColumns(3, root.findViewById(R.id.search_surfaces_column_1), root.findViewById(R.id.search_surfaces_column_2));
        super.onResume();
    }

    /**
     * geocodes the address and sets the view model and navigates back to the map with search parameters
     *
     * @param view    the view
     * @param address the address to geocode
     */
    public void geocodeAddress(View view, String address) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
                    // Reset before the lookup, so a thrown exception leaves it null, which is
                    // reported below as a geocoder or network problem. An empty list means no
                    // match was found.
                    addresses = null;
                    // At most one result is requested.
                    addresses = geocoder.getFromLocationName(address, 1);
                } catch (Exception e) {
                    // a failed lookup leaves the address list empty and is reported below
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is dismissed before any outcome is shown.
                        progressDialog.cancel();
                        if (addresses == null) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle("No address found")
                                    .setMessage("There was an issue with the geocoder or a network issue. Please try again in a few moments.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                            return;
                        } else if (addresses.size() == 0) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle("No address found")
                                    .setMessage("No address was found for: " + address + ". Please check your search parameters and try again.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();

                            return;
                        } else {

                            // The first, and only, result gives the coordinates used for the
                            // search.
                            Address location = addresses.get(0);
                            addressLocation = new LatLng(location.getLatitude(), location.getLongitude());
                            searchAndNavigate();
                        }
                    }
                });
            }
        });
        executor.shutdown();
    }
}
