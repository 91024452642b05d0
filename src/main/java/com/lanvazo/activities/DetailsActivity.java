/*
 * Shows one playground's details screen. It works out which playground to show from the launching
 * intent, fetches the full record from the API on every start, and fills the name, notes,
 * attributes, images or street view, static map, address and links from it. Loading runs through
 * AsyncTask inner classes and a single-thread executor; their results come back on the main thread
 * and update the shared playground field and the bound views, so bindViews must run before any
 * populate step. Users can add or remove favorites, report issues, edit the playground and record
 * a visit, which is verified by its distance from the device's last known location. Sub-activities
 * report back through onActivityResult, keyed by request code, and onStop cancels any loading task
 * that has not finished.
 */
package com.lanvazo.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.playground.ui.AttributeAdapter;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.reflect.TypeToken;
import com.lanvazo.ApiResponse;
import com.lanvazo.ApiResult;
import com.lanvazo.Playground2;
import com.lanvazo.PlaygroundAttribute;
import com.lanvazo.PlaygroundConstants;
import com.lanvazo.PlaygroundUtils;
import com.lanvazo.R;
import com.lanvazo.Review;
import com.lanvazo.ResultOrError;
import com.lanvazo.tasks.ApiClient;
import com.lanvazo.tasks.PlaygroundImageTask;
import com.lanvazo.tasks.StaticMapTask;
import com.lanvazo.tasks.StreetViewTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Helpers used unqualified here, such as prefs, editor, isNetworkAvailable, isLoggedIn,
 * getFavorites, saveFavorites, sendRequest and sendHttpsRequest, come from the superclass chain
 * rather than this class.
 */
public class DetailsActivity extends PlaygroundActivity {

    /**
     * Handles to the loading tasks are kept so that onStop can cancel any that are still running.
     */
    private AddressLookupTask addressTask;
    private GetPlaygroundAttributesTask attributesTask;
    private StreetViewTask streetViewTask;
    private StaticMapTask staticMapTask;
    private PlaygroundImageTask imageTask;
    /**
     * Holds the thumbnail image views. Each is tagged with its index in playground.images, and
     * populateDetails checks these tags so that it does not add a thumbnail twice.
     */
    private LinearLayout galleryLayout;

    /**
     * Set in onCreateOptionsMenu. The favorite tasks swap its icon between filled and outlined
     * after a successful change, so they rely on the menu having been created first.
     */
    private MenuItem favoritesMenuItem;

    /**
     * The playground being shown. It starts from the intent, possibly holding only an id or a
     * slug. It is then replaced whole by the server record in GetPlaygroundAttributesTask, and by
     * returned data in onActivityResult. Every populate and task method reads it.
     */
    Playground2 playground;

    private TextView playgroundNameView;
    private TextView removedView;
    private ImageView mainImage;

    private TextView parkingInfo;
    private TextView parkingInfoHeader;

    private TextView specialNotesView;
    private TextView specialNotesHeader;

    private ImageView staticMapImage;
    private ProgressBar staticMapLoader;
    private TextView staticMapInfo;

    private ImageView streetViewImage;
    private TextView streetViewHeader;
    private TextView streetViewInfo;
    private ProgressBar streetViewLoader;

    private LinearLayout learnMoreLayout;
    private TextView learnMoreHeader;

    private ProgressBar addressLoader;
    private TextView addressView;

    private LinearLayout statusLayout;
    private ScrollView outerScroll;
    private TextView statusText;
    private TextView lastUpdatedView;
    private LinearLayout attributeLoaderLayout;
    /**
     * These mirror the two switches and their saved preferences, and populateAttributes reads them
     * to choose what to show and how.
     */
    private boolean showFalseAttributes;
    private boolean showListView;
    private TextView noAttributesView;
    private TextView noNameView;
    private RatingBar ratingBar;
    /**
     * Taken from the playground_rating extra only when the activity is opened by id. Zero keeps
     * the rating bar hidden.
     */
    private double rating;

    /**
     * A new sheet is created for each visit attempt in onVisitFabClick. showVisitDialog and
     * sendVisit look up views on it and dismiss it, so it must exist before either of them runs.
     */
    BottomSheetDialog visitDialog;
    private BottomSheetDialog loginDialog;

    private FusedLocationProviderClient locationClient;
    /**
     * The position used for the visit check: either the device's last fix or the fallback point
     * set in onLocationReceived.
     */
    private LatLng location;

    /**
     * The progress bar inside the current visit sheet. showVisitDialog finds it and submitVisit
     * hands it to sendVisit.
     */
    private ProgressBar visitLoader;

    /**
     * Posts a request to add the current playground to the user's favorites, and shows the status
     * layout while it runs.
     */
    public class AddFavoriteTask extends AsyncTask<Void, Void, ApiResult> {

        HttpsURLConnection connection;

        /**
         * Once the task is cancelled, AsyncTask calls this instead of onPostExecute. That includes
         * the offline case from onPreExecute.
         */
        protected void onCancelled() {
            if (connection != null) {
                connection.disconnect();
            }
        }

        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            // An error opens the problem dialog. A 201 means the favorite was created, so the
            // stored list is refreshed and the icon is filled. Any other code changes nothing, but
            // the status layout is still hidden.
            if (result.getError() != null) {
                PlaygroundUtils.systemProblem(DetailsActivity.this, result.getError());
            } else if (result.getServerResponseCode() == 201) {
                new RefreshFavoritesListTask().execute();
                Toast.makeText(
                        DetailsActivity.this,
                        getResources().getString(R.string.favorite_added),
                        Toast.LENGTH_SHORT).show();
                favoritesMenuItem.setIcon(R.drawable.baseline_favorite_24);
            }
            statusLayout.setVisibility(View.GONE);
        }

        protected void onPreExecute() {

            super.onPreExecute();

            if (isNetworkAvailable()) {
                statusText.setText(getResources().getString(R.string.add_to_favorites));
                statusLayout.setVisibility(View.VISIBLE);
            } else {
                // Cancelling here makes doInBackground return at once and skips onPostExecute. An
                // AsyncTask can only be executed once, so the retry button builds a new task.
                cancel(true);
                AlertDialog.Builder builder = createNetworkUnavailableDialog();
                builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AddFavoriteTask().execute();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog addFavoriteDialog = builder.create();
                // Turn the connection back on and try again
                addFavoriteDialog.show();
            }
        }

        protected ApiResult doInBackground(Void... args) {
            // Returns null when onPreExecute has cancelled the task. onPostExecute is not called
            // for a cancelled task, so this null never reaches it.
            if (isCancelled()) {
                return null;
            }

            try {
                // The body is form-encoded; for a playground with id 42 it reads playground_id=42.
                String data = URLEncoder.encode("playground_id", "UTF-8") + "="
                        + URLEncoder.encode("" + playground.PlaygroundId, "UTF-8");
                return sendHttpsRequest(PlaygroundConstants.API_URL + "favorite/?", data, false);
            } catch (UnsupportedEncodingException e) {
                // Log exception
                e.printStackTrace();
                // Java guarantees UTF-8, so this branch only wraps the exception in an ApiResult,
                // and onPostExecute reports it through its error path.
                return new ApiResult(e);
            }
        }
    }

    /**
     * Posts to the same favorite endpoint with a remove flag, then brings the stored favorites in
     * line with the list the server returns.
     */
    public class RemovePlaygroundFromFavoritesTask extends AsyncTask<Void, Void, ApiResult> {

        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            if (result.getError() != null) {
                PlaygroundUtils.systemProblem(DetailsActivity.this, result.getError());
            } else {
                ArrayList<Playground2> favorites = new ArrayList<>();
                // A 204 carries no body. It is taken to mean the user has no favorites left, so an
                // empty list is stored.
                if (result.getServerResponseCode() == 204) {
                    saveFavorites(favorites);
                } else if (result.getServerResponseCode() == 200) {
                    Type pgType = new TypeToken<ApiResponse<Playground2[]>>() {
                    }.getType();
                    Gson gson = new GsonBuilder().create();
                    ApiResponse<Playground2[]> response = gson.fromJson(result.getResult(), pgType);
                    Playground2[] pgs = response.getData();
                    for (int i = 0; i < pgs.length; i++) {
                        favorites.add(pgs[i]);
                    }
                    if (!getFavorites().equals(favorites)) {
                        // Lists are different, so sort them and save
                        Collections.sort(favorites);
                        saveFavorites(favorites);
                    }
                }
                // The outlined icon is set for any response without an error, including codes
                // other than 200 and 204.
                favoritesMenuItem.setIcon(R.drawable.baseline_favorite_border_24);
            }
            statusLayout.setVisibility(View.GONE);
        }

        protected void onPreExecute() {

            super.onPreExecute();
            if (isNetworkAvailable()) {
                statusText.setText(getResources().getString(R.string.removing_favorite));
                statusLayout.setVisibility(View.VISIBLE);
            } else {
                // As in AddFavoriteTask, cancelling skips onPostExecute, and the retry button must
                // start a fresh task because an AsyncTask runs only once.
                cancel(true);
                AlertDialog.Builder builder = createNetworkUnavailableDialog();
                builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new RemovePlaygroundFromFavoritesTask().execute();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog removeFavoriteDialog = builder.create();
                // Turn the connection back on and try again
                removeFavoriteDialog.show();
            }
        }

        protected ApiResult doInBackground(Void... args) {
            if (isCancelled()) {
                return null;
            }
            try {
                String data = URLEncoder.encode("playground_id", "UTF-8") + "="
                        + URLEncoder.encode("" + playground.PlaygroundId, "UTF-8");
                // For id 42 the body becomes playground_id=42&remove=1. The remove flag is all
                // that sets this request apart from AddFavoriteTask's request to the same URL.
                data += "&" + URLEncoder.encode("remove", "UTF-8") + "="
                        + URLEncoder.encode("1", "UTF-8");
                return sendHttpsRequest(PlaygroundConstants.API_URL + "favorite/?", data, false);
            } catch (
                    UnsupportedEncodingException e) {
                // Log exception
                e.printStackTrace();
                return new ApiResult(e);
            }
        }
    }

    /**
     * Finds a readable address for the playground. It reuses one the playground already carries,
     * and otherwise asks the platform Geocoder for the nearest address to its coordinates.
     */
    public class AddressLookupTask extends AsyncTask<Void, Void, ResultOrError<String>> {

        protected void onPostExecute(ResultOrError<String> address) {
            super.onPostExecute(address);
            addressLoader.setVisibility(View.GONE);
            // The result is written back to playground.Address, so a later lookup on the same
            // object takes the non-null branch in doInBackground and skips geocoding.
            playground.Address = address.getResult();
            if (address.getError() != null) {
                addressView.setText(getResources().getString(R.string.system_problem_retrieving_address));
            } else {
                addressView.setText(playground.Address);
            }
        }

        protected void onPreExecute() {
            // The loader and the loading text show until onPostExecute replaces them.
            addressLoader.setVisibility(View.VISIBLE);
            addressView.setText(getResources().getString(R.string.loading_nearest_address));
        }

        protected ResultOrError<String> doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }
            if (playground.Address == null) {
                Geocoder geocoder = new Geocoder(DetailsActivity.this, Locale.getDefault());
                Address address = new Address(Locale.getDefault());
                try {
                    // At most one result is requested. Geocoder lookups may block, which is why
                    // this runs in doInBackground off the main thread.
                    List<Address> listOfAddresses = geocoder.getFromLocation(playground.Latitude, playground.Longitude, 1);
                    String address_str = "";
                    if (listOfAddresses != null && listOfAddresses.size() > 0) {
                        address = listOfAddresses.get(0);
                        // Address lines run from 0 to getMaxAddressLineIndex inclusive and are
                        // joined with ", ", so lines "A" and "B" give "A, B". With no match the
                        // string stays empty and is returned as a result, not an error.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            address_str += address.getAddressLine(i);
                            if (i < address.getMaxAddressLineIndex()) {
                                address_str += ", ";
                            }
                        }
                    }
                    return new ResultOrError<>(address_str);
                } catch (IOException e) {
                    e.printStackTrace();
                    return new ResultOrError<>(e);
                }
            } else {
                return new ResultOrError<String>(playground.Address);
            }
        }
    }


    /**
     * Needs a logged-in user. Otherwise the login screen opens with request code 12, and
     * onActivityResult starts the removal once login returns OK.
     */
    public void removeFavorite() {
        if (isLoggedIn()) {
            new RemovePlaygroundFromFavoritesTask().execute();
        } else {
            Intent userLoginIntent = new Intent(this, UserLoginActivity.class);
            startActivityForResult(userLoginIntent, 12);
        }
    }

    /**
     * Passes the playground to ReportIssueActivity. When it returns OK under request code 11,
     * onActivityResult takes the playground it sends back and reloads.
     */
    public void openReportIssue() {
        Intent reportIssueIntent = new Intent(this, ReportIssueActivity.class);
        reportIssueIntent.putExtra("playground", playground);
        startActivityForResult(reportIssueIntent, 11);
    }

    /**
     * Opens the edit form in update mode. Request code 1 brings the edited playground back to
     * onActivityResult.
     */
    public void openEditPlayground() {
        Intent updatePlaygroundIntent = new Intent(this, AddOrUpdatePlaygroundActivity.class);
        updatePlaygroundIntent.putExtra("playground", playground);
        updatePlaygroundIntent.putExtra("type", "update");
        startActivityForResult(updatePlaygroundIntent, 1);
    }

    /**
     * Same login gate as removeFavorite, but with request code 2, so a successful login leads to
     * an add.
     */
    public void addFavorite() {
        if (isLoggedIn()) {
            new AddFavoriteTask().execute();
        } else {
            Intent userLoginIntent = new Intent(this, UserLoginActivity.class);
            startActivityForResult(userLoginIntent, 2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match the start methods above: 1 is edit, 11 is report, and 2 and 12 are
        // logins before adding or removing a favorite. Any other code only reaches the superclass
        // call at the end.
        switch (requestCode) {
            case 1: // Playground updated
                if (resultCode == RESULT_OK) {
                    showStatusLayout();
                    // Populate the playground details with changes, then do a reload
                    playground = data.getParcelableExtra("playground");
                    populateDetails();
                } else if (resultCode == RESULT_CANCELED) {
                } else if (resultCode == 9) {
                    // Result code 9 from the child is passed on unchanged to whoever started this
                    // activity, and this screen then finishes.
                    Intent intent = new Intent();
                    setResult(9, intent);
                    finish();
                }
                break;
            case 11: // Issue reported
                if (resultCode == RESULT_OK) {
                    playground = data.getParcelableExtra("playground");
                    // A reported issue may change the record, so the details are fetched again
                    // instead of being filled from the returned object alone.
                    checkConnectionAndLoad();
                } else if (resultCode == RESULT_CANCELED) {
                } else if (resultCode == 9) {
                    Intent intent = new Intent();
                    setResult(9, intent);
                    finish();
                }
                break;
            case 2: // Logged in to add a favorite
                if (resultCode == RESULT_OK) {
                    // Login returned OK, so the add that addFavorite deferred runs now.
                    new AddFavoriteTask().execute();
                }
                break;
            case 12: // Logged in to remove a favorite
                if (resultCode == RESULT_OK) {
                    // Login returned OK, so the removal that removeFavorite deferred runs now.
                    new RemovePlaygroundFromFavoritesTask().execute();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        // The ad is placed in its layout before the rest of the screen is set up.
        showAdInLinearLayout(findViewById(R.id.adView_layout));

        // Set up the toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (playground == null) {
            // The intent supplies one of three things: a whole parcelled playground, a numeric
            // playground_id, or a data URI whose pg query parameter is a slug. The later API fetch
            // uses whichever identifier ends up set.
            Intent detailsIntent = getIntent();
            playground = detailsIntent.getParcelableExtra("playground");
            if (playground == null) {
                playground = new Playground2();
                int playgroundId = detailsIntent.getIntExtra("playground_id", 0);
                // Only positive ids count. An id of 0, which is also the default when the extra is
                // missing, falls through to the URI slug.
                if (playgroundId > 0) {
                    playground.PlaygroundId = playgroundId;
                    rating = detailsIntent.getDoubleExtra("playground_rating", 0);
                } else {
                    Uri data = detailsIntent.getData();
                    String slug_id = data.getQueryParameter("pg");
                    playground.PlaygroundId = 0;
                    playground.Slug = slug_id;
                }
            }
            if (playground != null) {
                // With neither an id nor a slug there is nothing to fetch, so the main screen is
                // started instead.
                if ((playground.PlaygroundId == 0) && ((playground.Slug == null) || (playground.Slug.isEmpty()))) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
            }
        }
        // rating is only nonzero after the id-extra branch above, so the bar stays hidden for
        // parcel and slug launches.
        if (rating > 0) {
            ratingBar = findViewById(R.id.details_rating);
            ratingBar.setRating((float) rating);
            ratingBar.setVisibility(View.VISIBLE);
        }
        // Both switches start from their saved preferences, and their toggle handlers write back
        // to those same keys.
        showFalseAttributes = prefs.getBoolean("show-false-attributes", false);
        SwitchCompat showFalseAttributesSwitch = findViewById(R.id.details_show_false_switch);
        showFalseAttributesSwitch.setChecked(showFalseAttributes);
        showFalseAttributesSwitch.setOnClickListener(this::toggleFalseAttributes);

        showListView = prefs.getBoolean("show-list-view", false);
        SwitchCompat showListViewSwitch = findViewById(R.id.details_show_list_switch);
        showListViewSwitch.setChecked(showListView);
        showListViewSwitch.setOnClickListener(this::toggleListView);

        // Only views that need listeners are bound here; the rest are bound in bindViews on each
        // start.
        addressView = findViewById(R.id.details_address);
        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddressClicked(v);
            }
        });

        // Tapping either the empty-attributes notice or the missing-name notice opens the edit
        // form.
        noAttributesView = findViewById(R.id.details_no_attributes);
        noAttributesView.setOnClickListener(this::updatePlayground);
        noNameView = findViewById(R.id.details_no_name);
        noNameView.setOnClickListener(this::updatePlayground);
        TextView report_issue = findViewById(R.id.details_report_issue);
        report_issue.setOnClickListener(this::reportIssue);
        FloatingActionButton floatingActionButton = findViewById(R.id.details_fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDetailsFabClick(view);
            }
        });
        FloatingActionButton visitFab = findViewById(R.id.visit_fab);
        visitFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onVisitFabClick(view);
            }
        });
    }

    /**
     * Without permission (thrown, or the task failing), the dialog opens with a fallback position
     * instead of a fix.
     */
    private void requestLocation() {
        try {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            locationClient.getLastLocation().addOnSuccessListener(this, lastLocation -> onLocationReceived(lastLocation))
                    .addOnFailureListener(this, e -> onLocationDenied());
        } catch (SecurityException e) {
            onLocationDenied();
        }
    }

    /**
     * Hands a null location on to onLocationReceived, so the visit sheet still gets set up, only
     * without a real position.
     */
    private void onLocationDenied() {
        Toast.makeText(getApplicationContext(),
                "Please enable location services to be able to log a verified visit!", Toast.LENGTH_LONG).show();
        onLocationReceived(null);
    }

    /**
     * A null last location (no fix yet) gives the same fallback position.
     */
    private void onLocationReceived(Location lastLocation) {
        if (lastLocation != null) {
            location = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        } else {
            // Without a location the visit can only be unverified
            location = new LatLng(90.0, 0.0);
        }
        // With the fallback point, showVisitDialog's distance is sqrt((playground latitude - 90)^2
        // + (playground longitude)^2). That exceeds 0.004 unless the playground lies that close to
        // the point, so the visit shows as unverified.
        showVisitDialog(location);
    }

    /**
     * Passes the address text currently shown, together with the playground, to openDirections.
     */
    private void onAddressClicked(View view) {
        openDirections(playground, addressView.getText().toString());
    }

    private void onDetailsFabClick(View view) {
        openEditPlayground();
    }

    /**
     * This login uses request code 10. The bottom sheet is dismissed after the login screen has
     * been started.
     */
    private void onLoginClick(View view) {
        Intent loginIntent = new Intent(this, UserLoginActivity.class);
        startActivityForResult(loginIntent, 10);
        loginDialog.dismiss();
    }

    /**
     * The visit sheet is inflated and shown before the location request. When the location
     * arrives, showVisitDialog can then find the sheet's views.
     */
    private void onVisitFabClick(View view) {
        if (isLoggedIn()) {
            visitDialog = new BottomSheetDialog(this);
            visitDialog.setContentView(R.layout.dialog_visit);
            visitDialog.show();
            requestLocation();
        } else {
            loginDialog = new BottomSheetDialog(this);
            loginDialog.setContentView(R.layout.dialog_login);
            TextView registerVisitHeader = loginDialog.findViewById(R.id.sign_in_header);
            registerVisitHeader.setText(R.string.register_visit);
            Button signIn = loginDialog.findViewById(R.id.go_to_login);
            signIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onLoginClick(view);
                }
            });
            loginDialog.show();
        }
    }

    /**
     * Builds the visit from the sheet's inputs. verified is stored as 1 or 0, and the coordinates
     * are the ones used for the distance check, fallback point included.
     */
    private void submitVisit(RatingBar ratingBar, EditText reviewText, boolean verified, LatLng location, View v) {
        Review review = new Review();
        review.playground_id = playground.PlaygroundId;
        review.playground_name = playground.getName();
        review.rating = ratingBar.getRating();
        review.review = reviewText.getText().toString();
        review.verified = verified ? 1 : 0;
        review.latitude = location.latitude;
        review.longitude = location.longitude;
        sendVisit(review, false, visitLoader);
    }

    /**
     * Sends a visit on a new single-thread executor and handles the reply on the main looper.
     * authenticating marks the one retry after a 401: the token is refreshed first, and a second
     * 401 is reported rather than retried, so the retries cannot go on without end.
     */
    final void sendVisit(Review visit, boolean authenticating, ProgressBar loader) {
        loader.setVisibility(View.VISIBLE);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {

            // Called through runOnUiThread. It dismisses visitDialog, so the sheet closes after
            // every send.
            private void hideLoaderAndDismiss(ProgressBar loader) {
                loader.setVisibility(View.INVISIBLE);
                visitDialog.dismiss();
            }

            public void run() {
                try {
                    if (authenticating) {
                        refreshToken();
                    }
                    // The client is built after any token refresh, so it uses getUserInfo as it
                    // stands after that refresh.
                    ApiClient client = new ApiClient(getUserInfo());
                    String json = visit.toJson();
                    // The result is only read inside the posted runnable, on the main thread,
                    // where toasts and dialogs may be shown.
                    ApiResult result = client.request("POST", PlaygroundConstants.JSON_API_URL + "user/:user_id/visit/", json, true, null);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result.getError() != null) {
                                if (result.getServerResponseCode() == 401) {
                                    if (!authenticating) {
                                        // Try to refresh the token and register the visit again
                                        try {
                                            // The retry starts another executor with
                                            // authenticating set to true. Returning here skips the
                                            // error dialog for this first 401.
                                            sendVisit(visit, true, loader);
                                            return;
                                        } catch (Exception e) {
                                            return;
                                        }
                                    }
                                }
                                PlaygroundUtils.systemProblem(DetailsActivity.this, result.getError());
                            } else if (result.getServerResponseCode() == HttpsURLConnection.HTTP_NO_CONTENT) {
                                // 204 - nothing to record
                            } else if (result.getServerResponseCode() == HttpsURLConnection.HTTP_CREATED) {
                                Type reviewType = new TypeToken<Review>() {
                                }.getType();
                                Gson gson = new GsonBuilder().create();
                                // The response holds the recorded visit
                                gson.fromJson(result.getResult(), reviewType);
                                // These keys flag that map markers need reloading and record which
                                // playground got the new visit. apply saves them without blocking
                                // this thread.
                                editor.putBoolean("require-map-marker-reload", true);
                                editor.putInt("new-visit-playground-id", playground.PlaygroundId);
                                editor.apply();
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.toast_visit_recorded),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Failures are ignored; the loader is hidden below either way
                }
                // This is posted to the main looper after the reply runnable, so it runs once the
                // reply has been handled. Exceptions above are swallowed, so this still runs when
                // the request throws.
                runOnUiThread(() -> hideLoaderAndDismiss(loader));
            }
        });
        // The worker thread ends once the visit is sent.
        executor.shutdown();
    }

    /**
     * Matches on PlaygroundId alone against the locally stored favorites; nothing is fetched.
     */
    private boolean isFavorite() {
        List<Playground2> favorites = this.getFavorites();
        for (Playground2 pg : favorites) {
            if (pg.PlaygroundId == playground.PlaygroundId) {
                return true;
            }
        }
        return false;
    }

    private void showVisitDialog(LatLng location) {
        boolean verified;
        // Straight-line distance in degrees, with latitude and longitude differences combined
        // unscaled. For a playground at (10.000, 20.000) and a device at (10.003, 20.002) it is
        // sqrt(0.000009 + 0.000004) ≈ 0.0036, which is under 0.004, so the visit counts as
        // verified.
        double distance = Math.sqrt(Math.pow(playground.Latitude - location.latitude, 2) + Math.pow(playground.Longitude - location.longitude, 2));
        if (distance < 0.004) {
            verified = true;
        } else {
            verified = false;
        }
        // Views are looked up on the current sheet each time, because each visit attempt inflates
        // a new one.
        visitLoader = visitDialog.findViewById(R.id.visit_card_loader);
        TextView verifiedView = visitDialog.findViewById(R.id.verified);
        Button recordVisit = visitDialog.findViewById(R.id.record_visit);
        RatingBar ratingBar = visitDialog.findViewById(R.id.rating);
        EditText reviewText = visitDialog.findViewById(R.id.visit_review);
        ImageView icon = visitDialog.findViewById(R.id.visit_dialog_icon);
        if (verified) {
            icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.map_pin_verified_visit));
            verifiedView.setVisibility(View.GONE);
        } else {
            icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.map_pin_unverified_visit));
            verifiedView.setVisibility(View.VISIBLE);
        }
        // The click listener captures verified and location as they are now, so the submitted
        // visit keeps the values the user was shown.
        recordVisit.setOnClickListener((v) -> submitVisit(ratingBar, reviewText, verified, location, v));
    }

    /**
     * Called before the attribute fetch; populateDetails hides the loader again once data is in.
     */
    private void showAttributeLoader() {
        attributeLoaderLayout.setVisibility(View.VISIBLE);
        noAttributesView.setVisibility(View.GONE);
    }

    /**
     * Fills the whole screen from the current playground. It only ever makes the parking, notes,
     * missing-name and links sections visible, never hides them, so resetAndLoad must hide them
     * first or a reload would keep stale content.
     */
    private void populateDetails() {
        playgroundNameView.setText(playground.getName());
        if (playground.NameStatus == 0) {
            noNameView.setVisibility(View.VISIBLE);
        }
        if (playground.ParkingInfo != null && !playground.ParkingInfo.isEmpty()) {
            parkingInfo.setText(playground.ParkingInfo);
            parkingInfoHeader.setVisibility(View.VISIBLE);
            parkingInfo.setVisibility(View.VISIBLE);
        }
        if (playground.SpecialNotes != null && !playground.SpecialNotes.isEmpty()) {
            specialNotesView.setText(playground.SpecialNotes);
            specialNotesView.setVisibility(View.VISIBLE);
            specialNotesHeader.setVisibility(View.VISIBLE);
        }
        Date lastUpdatedDate;
        if (playground.VersionCreatedBy == null) {
            // Default to an old date, October 14, 2013
            GregorianCalendar cal = new GregorianCalendar(2013, 9, 14);
            lastUpdatedDate = cal.getTime();
        } else {
            // Server timestamps are parsed as yyyy-MM-dd HH:mm:ss in the device's default time
            // zone. Text that does not parse falls back to the fixed old date below.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                lastUpdatedDate = df.parse(playground.VersionCreatedAt);
            } catch (ParseException e) {
                // Default to the obvious old date, October 14, 2013
                GregorianCalendar cal = new GregorianCalendar(2013, 9, 14);
                lastUpdatedDate = cal.getTime();
            }
        }
        // Shows only the date, in the locale's long style, with a leading space.
        DateFormat dateOnlyFormat = DateFormat.getDateInstance(DateFormat.LONG);
        String dateOnlyString = " " + dateOnlyFormat.format(lastUpdatedDate);
        lastUpdatedView.setText(dateOnlyString);
        if (playground.Flagged == 1) {
            removedView.setVisibility(View.VISIBLE);
        }

        // Load attributes into view
        populateAttributes();

        // Too little attribute data, as judged by hasFewUnknownAttributes, shows the prompt
        // inviting an edit.
        if (!hasFewUnknownAttributes()) {
            noAttributesView.setVisibility(View.VISIBLE);
        } else {
            noAttributesView.setVisibility(View.GONE);
        }
        // This is where the loader, status layout and scroll content switch from the loading state
        // to the shown state.
        attributeLoaderLayout.setVisibility(View.GONE);
        statusLayout.setVisibility(View.GONE);
        outerScroll.setVisibility(View.VISIBLE);

        // With photos, the street view is hidden and thumbnails are built. Without any photos,
        // street view imagery loads instead.
        if (playground.images.size() > 0) {
            streetViewHeader.setVisibility(View.GONE);
            streetViewImage.setVisibility(View.GONE);
            for (int i = 0; i < playground.images.size(); i++) {
                // Counts the thumbnails already in the gallery. When there are none, the tag scan
                // below is skipped.
                int childCount = galleryLayout.getChildCount();
                int visibleChildCount = 0;
                for (int j = 0; j < childCount; j++) {
                    if (galleryLayout.getChildAt(j) instanceof ImageView) {
                        visibleChildCount++;
                    }
                }
                // A thumbnail's tag is its image index, so a matching tag means this image is
                // already shown, as when populateDetails runs again after a reload.
                boolean doesNotContain = true;
                if (visibleChildCount != 0) {
                    for (int k = 0; k < galleryLayout.getChildCount(); k++) {
                        View childView = galleryLayout.getChildAt(k);
                        if (childView instanceof ImageView
                                && Integer.class.cast(childView.getTag()) == i) {
                            doesNotContain = false;
                            break;
                        }
                    }
                }
                // Only add an image view for this index if the gallery does not already have one
                if (doesNotContain) {
                    ImageView imageView = new ImageView(getApplicationContext());
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(300, 300));
                    // The first image also fills the main image, and its thumbnail starts out
                    // tinted as the selected one.
                    if (i == 0) {
                        loadMainImage(playground);
                        imageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.marker_green, null), PorterDuff.Mode.MULTIPLY);
                    }
                    // Every thumbnail except the last gets right padding. With 3 images, indices 0
                    // and 1 are padded and 2 is not.
                    if (i + 1 < playground.images.size()) {
                        imageView.setPadding(0, 0, 10, 0);
                    }
                    // Tapping a thumbnail clears the tint on every thumbnail and tints this one.
                    // It then loads the image at the index stored in the tag into mainImage, with
                    // an empty size argument.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            for (int k = 0; k < galleryLayout.getChildCount(); k++) {
                                View childView = galleryLayout.getChildAt(k);
                                if (childView instanceof ImageView) {
                                    ImageView childImage = (ImageView) childView;
                                    childImage.clearColorFilter();
                                }
                            }
                            imageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.marker_green, null), PorterDuff.Mode.MULTIPLY);

                            imageTask = new PlaygroundImageTask(playground.images.get((Integer) view.getTag()), "", mainImage, null, null, null);
                            imageTask.execute();
                        }
                    });
                    // The tag serves both the duplicate check above and the click handler, which
                    // reads the image index back through view.getTag().
                    imageView.setTag(i);
                    // Thumbnails use the Medium size. This method never adds the view to
                    // galleryLayout itself; the view and the layout go to the task, together with
                    // the street view info and loader views.
                    imageTask = new PlaygroundImageTask(playground.images.get(i), "Medium", imageView, streetViewInfo, streetViewLoader, galleryLayout);
                    imageTask.execute();

                }
            }
        } else {
            loadStreetView();
        }
        // The map and the address load whether or not the playground has photos.
        loadStaticMap();
        startAddressLookup();

        // Cleared here too, as a returned update fills the details before the reload does.
        learnMoreLayout.removeAllViews();
        //noinspection ConstantConditions
        if (playground.links.size() > 0) {
            // Each link becomes a tappable row with a launch icon, and its LinkClickListener opens
            // the URL in WebViewActivity.
            for (int i = 0; i < playground.links.size(); i++) {
                TextView linkName = new TextView(this);
                linkName.setText(playground.links.get(i).Name);
                linkName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                linkName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.baseline_launch_24, 0);
                linkName.setTextAppearance(this, R.style.LinkName);
                linkName.setPadding(10, 10, 10, 10);
                linkName.setGravity(Gravity.CENTER_VERTICAL);
                linkName.setOnClickListener(new LinkClickListener(playground.links.get(i).Url));
                learnMoreLayout.addView(linkName);
            }
            learnMoreHeader.setVisibility(View.VISIBLE);
            learnMoreLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps the content for the status layout; populateDetails swaps them back.
     */
    private void showStatusLayout() {
        statusLayout.setVisibility(View.VISIBLE);
        outerScroll.setVisibility(View.GONE);
    }

    /**
     * Converts the screen width to dp and divides by the wanted cell width, rounding to the
     * nearest whole number. For example, a 1080 px screen at density 3.0 is 360 dp; 360 / 75 =
     * 4.8, plus 0.5 gives 5.3, which is cast to 5 columns.
     */
    private int dpToColumns(Context context, float dpWidth) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidth = displayMetrics.widthPixels / displayMetrics.density;
        int columns = (int) (screenWidth / dpWidth + 0.5); // Round the columns to the nearest int
        return columns;
    }

    /**
     * Only attributes marked true or false are kept. Any other value, such as unknown, is left out
     * of the view.
     */
    private void populateAttributes() {
        ArrayList<PlaygroundAttribute> attributes = new ArrayList<>();
        ArrayList<PlaygroundAttribute> disabledAttributes = new ArrayList<>();
        for (int i = 0; i < playground.attributes.size(); i++) {
            if (playground.attributes.get(i).AttValue == PlaygroundUtils.attributeFALSE) {
                disabledAttributes.add(playground.attributes.get(i));
            } else if (playground.attributes.get(i).AttValue == PlaygroundUtils.attributeTRUE) {
                attributes.add(playground.attributes.get(i));
            }
        }
        // List.sort needs API 24 (N), so on older devices the true attributes keep the server's
        // order.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            attributes.sort(PlaygroundAttribute::compareTo);
        }
        // False attributes are appended after the sorted true ones and are not sorted themselves.
        if (showFalseAttributes) {
            attributes.addAll(disabledAttributes);
        }
        RecyclerView recyclerView = findViewById(R.id.details_view);
        // List mode shows one row per attribute and turns on the adapter's editing flag. Grid mode
        // sizes its columns to about 75 dp each.
        if (this.showListView) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        } else {
            int columns = this.dpToColumns(this, 75F);
            recyclerView.setLayoutManager(new GridLayoutManager(this, columns));
        }
        AttributeAdapter adapter = new AttributeAdapter(attributes);
        adapter.setEditing(this.showListView);
        recyclerView.setAdapter(adapter);
    }

    private void startAddressLookup() {
        // Stored in addressTask so that onStop can cancel it.
        addressTask = new AddressLookupTask();
        addressTask.execute();
    }

    private void loadAttributes() {
        showAttributeLoader();
        attributesTask = new GetPlaygroundAttributesTask();
        attributesTask.execute();
    }

    /**
     * Entry point for every load and reload: it binds views, shows the status layout, resets the
     * sections and starts the fetch. When offline, the dialog either retries this whole method or
     * opens the main screen.
     */
    private void checkConnectionAndLoad() {
        if (isNetworkAvailable()) {
            bindViews();
            showStatusLayout();
            resetAndLoad();
        } else {
            AlertDialog.Builder builder = createNetworkUnavailableDialog();
            builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkConnectionAndLoad();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                }
            });
            AlertDialog noConnection = builder.create();
            noConnection.show();
        }
    }

    /**
     * Always shows image 0; thumbnail taps load the others.
     */
    private void loadMainImage(Playground2 playground) {
        imageTask = new PlaygroundImageTask(playground.images.get(0), "", mainImage, null, null, null);
        imageTask.execute();
    }

    /**
     * Starts the fetch first, then hides the optional sections. This is safe because onPostExecute
     * also runs on the main thread and cannot run before this method returns.
     */
    private void resetAndLoad() {
        loadAttributes();
        parkingInfoHeader.setVisibility(View.GONE);
        parkingInfo.setVisibility(View.GONE);
        specialNotesView.setVisibility(View.GONE);
        specialNotesHeader.setVisibility(View.GONE);
        learnMoreLayout.setVisibility(View.GONE);
        learnMoreLayout.removeAllViews();
        learnMoreHeader.setVisibility(View.GONE);
        noNameView.setVisibility(View.GONE);
    }

    /**
     * Tapping the map opens the playground through openGoogleMap.
     */
    private void loadStaticMap() {
        staticMapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGoogleMap(v);
            }
        });
        staticMapTask = new StaticMapTask(playground, staticMapImage, staticMapInfo, staticMapLoader);
        staticMapTask.execute();
    }

    /**
     * Only called when the playground has no images. The task gets the street view views and this
     * activity.
     */
    private void loadStreetView() {
        streetViewTask = new StreetViewTask(
                playground,
                streetViewImage,
                streetViewHeader,
                streetViewInfo,
                streetViewLoader,
                1,
                this);
        streetViewTask.execute();
    }

    /**
     * Must run before resetAndLoad and populateDetails, which use these fields.
     * checkConnectionAndLoad calls it on every start.
     */
    private void bindViews() {
        playgroundNameView = findViewById(R.id.details_playground_name);
        removedView = findViewById(R.id.details_playground_removed);
        parkingInfo = findViewById(R.id.details_parking_info);
        parkingInfoHeader = findViewById(R.id.details_parking_info_header);
        specialNotesView = findViewById(R.id.details_special_notes);
        specialNotesHeader = findViewById(R.id.details_special_notes_header);
        learnMoreLayout = findViewById(R.id.details_learn_more);
        learnMoreHeader = findViewById(R.id.details_learn_more_header);
        addressLoader = findViewById(R.id.details_address_loading_progress_bar);
        lastUpdatedView = findViewById(R.id.details_last_updated);
        attributeLoaderLayout = findViewById(R.id.details_attribute_loader);
        staticMapImage = findViewById(R.id.staticMap_image);
        staticMapLoader = findViewById(R.id.staticMap_loader);
        staticMapInfo = findViewById(R.id.staticMap_info);
        streetViewImage = findViewById(R.id.streetView);
        streetViewHeader = findViewById(R.id.streetView_header);
        streetViewInfo = findViewById(R.id.streetView_info);
        streetViewLoader = findViewById(R.id.streetView_loader);
        statusText = findViewById(R.id.details_status_text);
        statusLayout = findViewById(R.id.details_status_layout);
        mainImage = findViewById(R.id.main_playground_image);
        galleryLayout = findViewById(R.id.mygallery);
        outerScroll = findViewById(R.id.details_outer_layout);
    }

    /**
     * Returns true when there are at least 4 attributes and no more than 4 of them are unknown.
     * For example, 10 attributes with 4 unknown gives true, 10 with 5 unknown gives false, and 3
     * attributes gives false however they are set.
     */
    private boolean hasFewUnknownAttributes() {

        if (playground.attributes.size() < 4)
            return false;

        int unknowns = 0;
        for (int i = 0; i < playground.attributes.size(); i++) {
            if (playground.attributes.get(i).AttValue == PlaygroundUtils.attributeUNKNOWN) {
                unknowns++;
            }
        }

        if (unknowns > 4) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fetches the full playground record, not only its attributes, replaces the playground field
     * with it, and then populates the screen.
     */
    public class GetPlaygroundAttributesTask extends AsyncTask<Void, Void, ApiResult> {

        HttpURLConnection connection;

        protected void onCancelled(ApiResult result) {
            if (connection != null) {
                connection.disconnect();
            }
        }

        /**
         * Status codes other than 200 change nothing, so the status and loader views stay as they
         * were.
         */
        protected void onPostExecute(ApiResult result) {
            if (result.getError() != null) {
                PlaygroundUtils.systemProblem(DetailsActivity.this, result.getError());
            } else if (result.getServerResponseCode() == 200) {
                Type responseType = new TypeToken<ApiResponse<Playground2>>() {}.getType();
                Gson gson = new GsonBuilder().create();
                ApiResponse<Playground2> response = gson.fromJson(result.getResult(), responseType);
                playground = response.getData();
                populateDetails();
            }
        }

        protected void onPreExecute() {

        }

        protected ApiResult doInBackground(Void... args) {

            try {
                String data;
                // A slug takes priority over the id, which lets a deep link that carries only pg
                // be fetched. Slug "x" gives the body slug=x; otherwise id 42 gives
                // playground_id=42.
                if ((playground != null) && (playground.Slug != null) && (!playground.Slug.isEmpty())) {
                    data = URLEncoder.encode("slug", "UTF-8") + "="
                            + URLEncoder.encode("" + playground.Slug, "UTF-8");
                } else {
                    data = URLEncoder.encode("playground_id", "UTF-8") + "="
                            + URLEncoder.encode("" + playground.PlaygroundId, "UTF-8");
                }
                // Goes through sendRequest with the connection field. onCancelled disconnects that
                // field only when it is non-null.
                return sendRequest(PlaygroundConstants.API_URL + "playground/?", data, connection);
            } catch (UnsupportedEncodingException e) {
                // Log exception
                e.printStackTrace();
                return new ApiResult(e);
            } catch (IOException e) {
                e.printStackTrace();
                return new ApiResult(e);
            }
        }
    }

    /**
     * Each link row gets its own listener holding its URL, so a tap opens that row's page.
     */
    public class LinkClickListener implements View.OnClickListener {

        private String url;

        public LinkClickListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            Intent webViewIntent = new Intent(getApplicationContext(), WebViewActivity.class);
            webViewIntent.putExtra("url", url);
            startActivity(webViewIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.details, menu);
        // Stored for the favorite tasks. The filled icon is set when this playground is among the
        // stored favorites; otherwise the icon from the menu resource stays.
        favoritesMenuItem = menu.findItem(R.id.action_add_to_favorites);
        if (isFavorite()) {
            favoritesMenuItem.setIcon(R.drawable.baseline_favorite_24);
        }
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Home goes back and returns false here, without reaching the super call at the end.
            case android.R.id.home:
                onBackPressed();
                return false;
            case R.id.action_get_directions:
                openDirections(playground, addressView.getText().toString());
                break;
            case R.id.action_share:
                shareLocation(playground);
                break;
            case R.id.action_report_issue:
                openReportIssue();
                break;
            case R.id.action_add_to_favorites:
                // The stored favorite state decides the action, so the same menu item both adds
                // and removes.
                if (isFavorite()) {
                    removeFavorite();
                } else {
                    addFavorite();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen comes back to the foreground, so the details are fetched again
        // every time.
        checkConnectionAndLoad();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each unfinished task is cancelled with interruption, so its onPostExecute is skipped and
        // does not touch the views of a stopped screen.
        if (staticMapTask != null) {
            if (staticMapTask.getStatus() != AsyncTask.Status.FINISHED)
                staticMapTask.cancel(true);
        }
        if (streetViewTask != null) {
            if (streetViewTask.getStatus() != AsyncTask.Status.FINISHED)
                streetViewTask.cancel(true);
        }
        if (attributesTask != null) {
            if (attributesTask.getStatus() != AsyncTask.Status.FINISHED)
                attributesTask.cancel(true);
        }
        if (addressTask != null) {
            if (addressTask.getStatus() != AsyncTask.Status.FINISHED)
                addressTask.cancel(true);
        }
        if (imageTask != null) {
            if (imageTask.getStatus() != AsyncTask.Status.FINISHED)
                imageTask.cancel(true);
        }
    }

    public void openGoogleMap(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(PlaygroundConstants.getOpenGoogleMapURL(playground)));

        // The intent names the Maps app's activity explicitly. When canHandleIntent reports no
        // match, a toast is shown instead of calling startActivity.
        intent.setComponent(new ComponentName(
                "com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));

        if (canHandleIntent(intent)) {
            startActivity(intent);
        } else {
            Toast.makeText(
                    this,
                    getResources().getString(R.string.toast_get_google_map_problem),
                    Toast.LENGTH_LONG).show();
        }
    }



    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void reportIssue(View view) {
        openReportIssue();
    }

    public void streetView(View view) {
        openStreetView(playground);
    }

    public void toggleFalseAttributes(View view) {
        // Reads the switch's new state, saves it, and rebuilds the attribute list from the
        // playground already loaded, without a new fetch.
        showFalseAttributes = ((SwitchCompat) findViewById(R.id.details_show_false_switch)).isChecked();
        editor.putBoolean("show-false-attributes", showFalseAttributes);
        editor.apply();
        populateAttributes();
    }

    public void toggleListView(View view) {
        // Same flow as toggleFalseAttributes, but it switches populateAttributes between list and
        // grid layouts.
        showListView = ((SwitchCompat) findViewById(R.id.details_show_list_switch)).isChecked();
        editor.putBoolean("show-list-view", showListView);
        editor.apply();
        populateAttributes();
    }

    public void updatePlayground(View view) {
        openEditPlayground();
    }
}
