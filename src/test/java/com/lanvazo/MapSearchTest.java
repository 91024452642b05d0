/*
 * Exercises the map screen and the advanced search screen reached from MainActivity against the
 * shared server. It then checks PlaygroundViewModel and PlaygroundSearchRequest directly. Two
 * shadows are installed for the whole class: DeviceGeocoder answers the app's blocking geocode
 * call from a static list that tests set, and NamedVectorDrawable writes the name of each drawn
 * vector resource into the canvas description. That description lets pin() tell a marker's icon
 * from its bitmap. UI tests open MainActivity, click into a screen, get the GoogleMap with map(),
 * and use markers() to wait until the fetched marker set has settled. The controller field keeps
 * the activity so tests can pause and resume it.
 */
package com.lanvazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.drawable.VectorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lanvazo.activities.DetailsActivity;
import com.lanvazo.activities.MainActivity;
import com.lanvazo.tasks.ApiClient;
import com.lanvazo.tasks.PlaygroundSearchRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowVectorDrawable;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import app.playground.ui.PlaygroundViewModel;

/** The map near me, its markers and the advanced search; then the search's rules. */
@Config(shadows = {MapSearchTest.DeviceGeocoder.class, MapSearchTest.NamedVectorDrawable.class})
public class MapSearchTest extends Harness {
    // Resource entry names of the pin drawables. The tests expect RED for an ordinary playground,
    // BLUE for a search match and GREEN for one the signed-in user has visited.
    private static final String RED = "map_pin_default", BLUE = "map_pin_match", GREEN = "map_pin_verified_visit";

    /**
     * The device's geocoding service: Robolectric's ShadowGeocoder only answers the listener form,
     * while the app asks with the blocking getFromLocationName(String, int).
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static and never reset by Harness, so each test that geocodes assigns it first; an empty
         * list makes every lookup find nothing.
         */
        static List<Address> found = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present on the device, so code that checks
            // Geocoder.isPresent() goes on to geocode.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Ignores both the query and the limit: every address searched gets the same list.
            return found;
        }
    }

    /**
     * Robolectric's legacy graphics (the only ones on every machine) draw no vector: drawing one
     * names it in the bitmap's description, so a marker's pin can be told.
     */
    @Implements(VectorDrawable.class)
    public static class NamedVectorDrawable extends ShadowVectorDrawable {
        /**
         * Each vector drawn appends one line with its resource entry name, so the last line of a
         * bitmap's description names the last vector drawn onto it.
         */
        @Implementation
        protected void draw(Canvas canvas) {
            ((ShadowLegacyCanvas) Shadow.extract(canvas)).appendDescription("\n"
                    + context().getResources().getResourceEntryName(getCreatedFromResId()));
        }
    }

    // Kept so tests can pause and resume the activity that open() built.
    private ActivityController<MainActivity> controller;
    // Written from the getMapAsync callback; a field is needed because the lambda cannot assign to
    // a local.
    private GoogleMap map;

    private MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private Fragment current(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container_view);
        // The primary navigation fragment of the nav host is the screen currently shown.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Clicks a view of the current screen and lets the navigation settle. */
    private void click(MainActivity activity, int id) {
        current(activity).requireView().findViewById(id).performClick();
        idle();
    }

    /** The map of the map screen, once it is ready. */
    private GoogleMap map(MainActivity activity) {
        // Cleared first so waitFor cannot return the map obtained by an earlier call.
        map = null;
        SupportMapFragment fragment = (SupportMapFragment) current(activity).getChildFragmentManager().findFragmentById(R.id.pg_map);
        fragment.getMapAsync(m -> map = m);
        waitFor(() -> map != null);
        return map;
    }

    /**
     * Waits until markers are placed and the map's other fetch (camera idle and map loaded each
     * start one) has answered too, then gives the markers by title.
     */
    private TreeMap<String, Marker> markers(MainActivity activity) throws InterruptedException {
        View loader = current(activity).requireView().findViewById(R.id.loader);
        waitFor(() -> loader.getVisibility() != View.VISIBLE && !map.getMarkers().isEmpty());
        // A fixed pause followed by idle lets the second fetch's answer, if still in flight, land
        // before the markers are read.
        Thread.sleep(300);
        idle();
        TreeMap<String, Marker> byTitle = new TreeMap<>();
        for (Marker marker : map.getMarkers()) {
            // The TreeMap sorts by title, which is why ALL is in alphabetical order; two markers
            // with the same title would keep only the last.
            byTitle.put(marker.getTitle(), marker);
        }
        return byTitle;
    }

    /** The pin drawn for a marker. */
    private static String pin(Marker marker) {
        // getIcon is expected to hold a bitmap whose description NamedVectorDrawable wrote; the
        // last line is the pin drawn on top.
        String[] lines = shadowOf(marker.getIcon().getBitmap()).getDescription().split("\n");
        return lines[lines.length - 1];
    }

    private static final String ALL = "[Creekside Playground, Hilltop Commons, Library Green Tot Lot, Maple Street Park, Playground 4]";

    // Near me, with a visit of a signed-in user marked on the map
    @Test
    public void findNearMeMarksVisitedPlaygrounds() throws Exception {
        giveLocation(LATITUDE, LONGITUDE);
        signIn("ann@example.com");
        MainActivity activity = open();
        ApiClient client = new ApiClient(activity.getUserInfo());
        // The visit is posted as the signed-in user through the same client the app uses, and the
        // server answers 201.
        assertEquals(201, client.request("POST", PlaygroundConstants.JSON_API_URL + "user/:user_id/visit/",
                "{\"playground_id\":1,\"rating\":4,\"review\":\"Fun\"}", true, null).getServerResponseCode());
        // Pausing and resuming makes the activity reload the user's visits, after which playground
        // 1 shows up among the view model's added ids.
        controller.pause().resume();
        waitFor(() -> activity.viewModel.getAddedIds().contains(1));

        click(activity, R.id.findPlaygroundsNearMe);
        GoogleMap map = map(activity);
        // With no search, the camera centres on the device fix.
        assertEquals(new LatLng(LATITUDE, LONGITUDE), map.getCameraPosition().target);
        TreeMap<String, Marker> markers = markers(activity);
        assertEquals(ALL, markers.keySet().toString());
        // The visited playground gets the green pin, and an unvisited one keeps the red pin.
        assertEquals(GREEN, pin(markers.get("Maple Street Park")));
        assertEquals(RED, pin(markers.get("Hilltop Commons")));
    }

    // Too wide a box clears the map; an empty area toasts
    @Test
    public void tooWideClearsAndEmptyAreaToasts() throws Exception {
        giveLocation(LATITUDE, LONGITUDE);
        MainActivity activity = open();
        click(activity, R.id.findPlaygroundsNearMe);
        GoogleMap map = map(activity);
        markers(activity);

        // At zoom 9 the visible box is too wide, so the markers are cleared and a toast shown
        // without waiting for any fetch.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LATITUDE, LONGITUDE), 9));
        idle();
        assertTrue(map.getMarkers().isEmpty());
        assertEquals("Zoom in to see playgrounds.", ShadowToast.getTextOfLatestToast());

        // Zoom 13 over a point with no seeded playgrounds: the fetch is asynchronous, so the test
        // waits for its toast.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.2, -105.5), 13));
        waitFor(() -> "No playgrounds found in this area.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(map.getMarkers().isEmpty());
    }

    // Offline, the fetch offers a retry, which fetches again
    @Test
    public void offlineOffersRetry() {
        giveLocation(40.2, -105.5);
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The original network is kept so it can be restored for the retry.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the app treats the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = open();
        click(activity, R.id.findPlaygroundsNearMe);
        map(activity);
        // The offline dialog is taken before reconnecting, so the retry pressed below belongs to
        // it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogTexts(), dialogTexts().contains("No network connection"));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Clearing toasts ensures the awaited toast comes from the retry's fetch.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "No playgrounds found in this area.".equals(ShadowToast.getTextOfLatestToast()));
    }

    // Leaving the map while its search is held by the server: the answer and location are then ignored
    @Test
    public void leavingTheMapMidSearch() throws Exception {
        giveLocation(40.2, -105.5);
        MainActivity activity = open();
        // While this block holds SERVER's monitor, the search just started stays unanswered; the
        // map is popped off the back stack before the lock is released.
        synchronized (SERVER) {
            click(activity, R.id.findPlaygroundsNearMe);
            map(activity);
            androidx.navigation.Navigation.findNavController(activity, R.id.main_fragment_container_view).popBackStack();
            idle();
        }
        // After the release the held answer arrives; the pause and idle let it be delivered before
        // the check that the map left no observer on the location LiveData.
        Thread.sleep(300);
        idle();
        assertFalse(activity.viewModel.getLocationLiveData().hasObservers());
    }

    // A tap shows the window and buttons; info and the window open the details; directions
    @Test
    public void markerOpensDetailsAndDirections() throws Exception {
        giveLocation(LATITUDE, LONGITUDE);
        signIn("bo@example.com");
        MainActivity activity = open();
        // Activities started during sign-in are cleared so getNextStartedActivity only sees starts
        // from this test.
        shadowOf(activity).clearNextStartedActivities();
        // A rating of 5 on playground 2 is what the details intent must later carry as
        // playground_rating.
        new ApiClient(activity.getUserInfo()).request("POST", PlaygroundConstants.JSON_API_URL + "user/:user_id/visit/",
                "{\"playground_id\":2,\"rating\":5,\"review\":\"\"}", true, null);
        click(activity, R.id.findPlaygroundsNearMe);
        GoogleMap map = map(activity);
        Marker creek = markers(activity).get("Creekside Playground");
        View root = current(activity).requireView();

        // A marker tap opens its info window and shows both floating buttons.
        map.performMarkerClick(creek);
        assertTrue(creek.isInfoWindowShown());
        assertEquals(View.VISIBLE, root.findViewById(R.id.map_info_fab).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.map_directions_fab).getVisibility());

        root.findViewById(R.id.map_info_fab).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(2, details.getIntExtra("playground_id", 0));
        assertEquals(5.0, details.getDoubleExtra("playground_rating", 0), 0);
        // Tapping the info window opens the details for the same playground as the info button
        // does.
        map.performInfoWindowClick(creek);
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("playground_id", 0));

        root.findViewById(R.id.map_directions_fab).performClick();
        // No installed activity handles the directions link yet, so nothing starts and a toast is
        // shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No app found to show directions.", ShadowToast.getTextOfLatestToast());
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // Registering an activity with a VIEW filter for https data lets the directions intent
        // resolve, and the test expects the intent to name that component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, filter);
        root.findViewById(R.id.map_directions_fab).performClick();
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(maps, directions.getComponent());
        // The destination is taken from the tapped marker's playground.
        assertEquals("https://maps.google.com/maps?f=d&daddr=40.0121,-105.265", directions.getDataString());

        // A tap on empty map hides the buttons again.
        map.performMapClick(new LatLng(40.0, -105.29));
        assertEquals(View.GONE, root.findViewById(R.id.map_info_fab).getVisibility());
    }

    /** The search screen's check box of a feature (their ids repeat from one category to the next). */
    private static View checkBox(View search, String feature) {
        ArrayList<View> found = new ArrayList<>();
        search.findViewsWithText(found, feature, View.FIND_VIEWS_WITH_TEXT);
        // The first view carrying the text is used; a feature with no check box throws
        // IndexOutOfBoundsException.
        return found.get(0);
    }

    // Name and features lead to the map with a summary; tapping it clears the filters
    @Test
    public void searchByNameAndFeaturesThenClear() throws Exception {
        giveLocation(LATITUDE, LONGITUDE);
        MainActivity activity = open();
        click(activity, R.id.advanced_search_button);
        View search = current(activity).requireView();
        ((EditText) search.findViewById(R.id.playground_name)).setText("playground");
        checkBox(search, "Swings").performClick();
        checkBox(search, "Shade").performClick();
        android.view.ViewGroup column = search.findViewById(R.id.search_equipment_column_1);
        // The check boxes are counted before pause and resume; an equal count afterwards shows
        // resuming does not add them a second time.
        int boxes = column.getChildCount();
        controller.pause().resume();
        assertEquals(boxes, column.getChildCount());
        click(activity, R.id.search_fab);

        GoogleMap map = map(activity);
        TextView summary = current(activity).requireView().findViewById(R.id.search_parameters_layout);
        assertEquals("Searching by name: playground. features: Swings,Shade.", summary.getText().toString());
        TreeMap<String, Marker> markers = markers(activity);
        // Only one seeded playground matches both the name and the features, and it gets the match
        // pin.
        assertEquals("[Creekside Playground]", markers.keySet().toString());
        assertEquals(BLUE, pin(markers.get("Creekside Playground")));

        // Tapping the summary clears the filters and hides it; the refetch brings back all five
        // markers, with the former match now on the red pin.
        summary.performClick();
        assertEquals(View.GONE, summary.getVisibility());
        waitFor(() -> map.getMarkers().size() == 5);
        assertEquals(RED, pin(markers(activity).get("Creekside Playground")));
    }

    // A geocoded address moves the search there
    @Test
    public void searchByAddress() throws Exception {
        Address address = new Address(Locale.US);
        address.setLatitude(40.04);
        address.setLongitude(-105.24);
        // Every geocode query now returns this one address.
        DeviceGeocoder.found = List.of(address);
        MainActivity activity = open();
        click(activity, R.id.advanced_search_button);
        ((EditText) current(activity).requireView().findViewById(R.id.search_address)).setText("1 Hill Road");
        click(activity, R.id.search_fab);
        // Geocoding happens before navigation, so the test waits until the map screen is current.
        waitFor(() -> current(activity) instanceof com.lanvazo.ui.main.MapFragment);

        GoogleMap map = map(activity);
        // No device location was given, so the camera is centred on the geocoded address.
        assertEquals(new LatLng(40.04, -105.24), map.getCameraPosition().target);
        assertEquals("[Hilltop Commons]", markers(activity).keySet().toString());
    }

    // No address and no location, an unknown address, and the clear buttons
    @Test
    public void searchErrorsAndClearButtons() {
        // An empty result makes any address lookup find nothing.
        DeviceGeocoder.found = new ArrayList<>();
        MainActivity activity = open();
        click(activity, R.id.advanced_search_button);
        View search = current(activity).requireView();
        // With neither an address nor a device location, the search cannot start and explains why
        // in a dialog.
        click(activity, R.id.search_fab);
        assertTrue(dialogTexts(), dialogTexts().startsWith("Current location unknown"));

        EditText name = search.findViewById(R.id.playground_name);
        name.setText("Maple");
        // The clear button appears once the field has text.
        assertEquals(View.VISIBLE, search.findViewById(R.id.playground_name_clear).getVisibility());
        search.findViewById(R.id.playground_name_clear).performClick();
        assertEquals("", name.getText().toString());

        EditText address = search.findViewById(R.id.search_address);
        address.setText("Nowhere Lane");
        click(activity, R.id.search_fab);
        // The lookup is asynchronous, so the test waits for its dialog.
        waitFor(() -> dialogTexts().startsWith("No address found"));
        assertTrue(dialogTexts(), dialogTexts().contains("No address was found for: Nowhere Lane."));
        search.findViewById(R.id.search_address_clear).performClick();
        assertEquals("", address.getText().toString());
    }

    // Rules: PlaygroundViewModel's id lists, changed flag and value count
    @Test
    public void viewModelListsAndValueCount() {
        PlaygroundViewModel model = new PlaygroundViewModel();
        assertEquals(0, model.getValueCount());
        // Three comma-separated features give a value count of 3; no list set gives 0.
        model.setValueList("Swings,Sand,Shade");
        assertEquals(3, model.getValueCount());

        // Recording a removal alone leaves isChanged false; an addition sets it.
        model.addRemovedId(3);
        assertFalse(model.isChanged());
        model.addAddedId(1);
        assertTrue(model.isChanged());
        ArrayList<Integer> added = model.getAddedIds();
        // resetIds puts in new lists, so the reference held from before still holds [1].
        model.resetIds();
        assertEquals(List.of(1), added);
        assertTrue(model.getAddedIds().isEmpty() && model.getRemovedIds().isEmpty());
        model.addAddedId(2);
        added = model.getAddedIds();
        // clearAddedIds empties the same list in place, so the held reference sees it empty.
        model.clearAddedIds();
        assertTrue(added.isEmpty());

        model.setName("Advanced Search");
        model.setSlug("park");
        model.setLocation(new LatLng(1, 2));
        // clearDetails blanks the slug and the value list, nulls the location, and marks the model
        // changed.
        model.clearDetails();
        assertEquals("", model.getSlug() + model.getValueList());
        assertNull(model.getLocation());
        assertTrue(model.isChanged());
    }

    private static String ids(ApiResult result) {
        // A 204 answer has no body to parse, so it reads as "none".
        if (result.getServerResponseCode() == 204) return "none";
        StringBuilder out = new StringBuilder();
        for (PlaygroundRecord record : new com.google.gson.Gson().fromJson(result.getResult(), PlaygroundRecord[].class)) {
            // Each record becomes "id:match", where match counts the requested features the
            // playground has.
            out.append(record.playground_id).append(':').append(record.match).append(' ');
        }
        return out.toString().trim();
    }

    // Rules: the search request's box (northeast first), name and features as the server sees them
    @Test
    public void searchRequestQuery() {
        LatLng ne = new LatLng(40.03, -105.25), sw = new LatLng(40.00, -105.29);
        // This box takes in all five seeded playgrounds; with no features requested every match
        // count is 0.
        assertEquals("1:0 2:0 3:0 4:0 5:0", ids(new PlaygroundSearchRequest(ne, sw, "", "").search()));
        // The name filter "tot lot" keeps only playground 5.
        assertEquals("5:0", ids(new PlaygroundSearchRequest(ne, sw, "tot lot", "").search()));
        // Playgrounds that match none of the requested features are dropped: 2 has both features,
        // while 1 and 4 each have one.
        assertEquals("1:1 2:2 4:1", ids(new PlaygroundSearchRequest(ne, sw, "", "Swings,Shade").search()));
        // With the corners swapped (southwest passed first) the server answers 204.
        assertEquals("none", ids(new PlaygroundSearchRequest(sw, ne, "", "").search()));
    }
}
