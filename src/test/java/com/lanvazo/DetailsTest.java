/*
 * Robolectric tests that drive the playground details screen and the issue-report screen through
 * their views, menus and dialogs, then check the resulting text, intents, toasts, stored
 * preferences and server records. Helpers build a details intent by id, launch the activity and
 * block until its outer layout is visible, then read views by id. The visit-sheet helper waits for
 * the record button to get a click listener before any test touches it. Geocoder lookups are
 * answered by a shadow that returns a fixed two-line address built from the queried coordinates.
 * Several tests sign in, upload a photo or set a location first, because the screen reads that
 * shared state when it loads.
 */
package com.lanvazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvazo.activities.AddOrUpdatePlaygroundActivity;
import com.lanvazo.activities.DetailsActivity;
import com.lanvazo.activities.ReportIssueActivity;
import com.lanvazo.activities.UserLoginActivity;
import com.lanvazo.activities.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.playground.ui.AttributeAdapter;

/** Details, favorite, share and maps, visit, and reporting an issue. */
@Config(shadows = DetailsTest.PlaceGeocoder.class)
public class DetailsTest extends Harness {

    /** The device's geocoder: names the coordinates it is asked about. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Corner at " + latitude + " " + longitude);
            address.setAddressLine(1, "Boulder");
            return Collections.singletonList(address);
        }
    }

    /**
     * Mirrors opening the screen from the map: only the numeric id goes under "playground_id", so
     * the activity has to load every other field itself.
     */
    private static Intent byId(int id) {
        return new Intent(context(), DetailsActivity.class).putExtra("playground_id", id);
    }

    /**
     * Creates, starts and resumes the activity, then polls until the outer layout is visible. The
     * tests treat that as the end of loading, so assertions made earlier could see empty views.
     */
    private static DetailsActivity open(Intent intent) {
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.details_outer_layout).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Throws ClassCastException if the id names a view that isn't a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Reports the adapter's item count, so it changes with the show-false switch however many rows
     * are laid out.
     */
    private static int attributeCount(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.details_view)).getAdapter().getItemCount();
    }

    /**
     * Returns the resource id the favorite icon was created from, which tells the filled heart
     * from the outlined one without comparing bitmaps. It needs the options menu to exist; setup()
     * in open creates it.
     */
    private static int heart(Activity activity) {
        return shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.action_add_to_favorites).getIcon()).getCreatedFromResId();
    }

    /**
     * Taps the visit button and takes the newest dialog as the sheet. The record button's listener
     * may be attached after the dialog appears, so a click made before the wait succeeds could do
     * nothing.
     */
    private static Dialog openVisitSheet(DetailsActivity activity) {
        activity.findViewById(R.id.visit_fab).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        waitFor(() -> shadowOf((View) sheet.findViewById(R.id.record_visit)).getOnClickListener() != null);
        return sheet;
    }

    @Test
    public void details_byIdFromTheMap_showsPlaygroundAndRemembersSwitches() {
        // The extra rating makes the rating bar show 4.5. The reopen at the end of this test
        // passes no rating and expects the bar hidden.
        DetailsActivity activity = open(byId(1).putExtra("playground_rating", 4.5));
        assertEquals("Maple Street Park", text(activity, R.id.details_playground_name));
        assertEquals("Street parking on Maple Street", text(activity, R.id.details_parking_info));
        assertEquals("Fenced area for toddlers", text(activity, R.id.details_special_notes));
        // The leading space is part of the displayed date text.
        assertEquals(" May 4, 2024", text(activity, R.id.details_last_updated));
        assertFalse(shown(activity, R.id.details_no_name) || shown(activity, R.id.details_playground_removed));
        assertEquals(4.5f, ((RatingBar) activity.findViewById(R.id.details_rating)).getRating(), 0);
        assertTrue(shown(activity, R.id.details_rating));
        // The address fills in asynchronously from the shadow geocoder, so it is polled rather
        // than asserted once.
        waitFor(() -> text(activity, R.id.details_address).equals("Corner at 40.0172 -105.2781, Boulder"));
        waitFor(() -> ((ImageView) activity.findViewById(R.id.staticMap_image)).getDrawable() != null);
        // The cast to BitmapDrawable and the 640-pixel width confirm that a decoded bitmap
        // arrived; the street view below is checked the same way.
        assertEquals(640, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.staticMap_image)).getDrawable()).getBitmap().getWidth());
        waitFor(() -> shown(activity, R.id.streetView));
        assertEquals(640, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.streetView)).getDrawable()).getBitmap().getWidth());
        // Playground 1 has no photos, so the street-view header shows and its info text stays
        // hidden. The photo test expects the opposite.
        assertTrue(shown(activity, R.id.streetView_header));
        assertFalse(shown(activity, R.id.streetView_info));

        // Swings, Slide, Restrooms, Toddlers in a grid; Sand (0) only on request, then as a list.
        RecyclerView attributes = activity.findViewById(R.id.details_view);
        // Sand has the value 0, so it stays out of the count until the show-false switch is turned
        // on: 4 attributes, then 5.
        assertEquals(4, attributeCount(activity));
        assertTrue(attributes.getLayoutManager() instanceof GridLayoutManager);
        // A tapped card shows its text; bound again to another attribute, it shows the icon only
        AttributeAdapter adapter = (AttributeAdapter) attributes.getAdapter();
        // Creating and binding one holder by hand, outside layout, mimics recycling: the card is
        // expanded at position 0, then rebound to position 1. The expanded state must not carry
        // over to the new attribute.
        AttributeAdapter.AttributeViewHolder card = adapter.onCreateViewHolder(attributes, 0);
        adapter.onBindViewHolder(card, 0);
        card.itemView.performClick();
        adapter.onBindViewHolder(card, 1);
        assertEquals(View.GONE, card.itemView.findViewById(R.id.idAttributeTV).getVisibility());
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.idAttributeIV).getVisibility());
        // Turning on this switch adds the false-valued attributes; the list switch then replaces
        // the grid layout manager with a non-grid one.
        activity.findViewById(R.id.details_show_false_switch).performClick();
        assertEquals(5, attributeCount(activity));
        activity.findViewById(R.id.details_show_list_switch).performClick();
        assertFalse(attributes.getLayoutManager() instanceof GridLayoutManager);

        // The first child of the learn-more container is the link's text view.
        TextView link = (TextView) ((LinearLayout) activity.findViewById(R.id.details_learn_more)).getChildAt(0);
        assertEquals("Park page", link.getText().toString());
        link.performClick();
        // getNextStartedActivity consumes the recorded intent, so each later call sees only newer
        // starts.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://parks.example.org/maple-street", web.getStringExtra("url"));

        // A fresh activity for the same id still has both switches applied, so their state
        // outlives the activity instance. Without the rating extra, the rating bar is hidden.
        DetailsActivity again = open(byId(1));
        assertEquals(5, attributeCount(again));
        assertFalse(((RecyclerView) again.findViewById(R.id.details_view)).getLayoutManager() instanceof GridLayoutManager);
        assertFalse(shown(again, R.id.details_rating));
    }

    @Test
    public void details_byLinkAndByPassedPlayground_showPromptAndRemovedNotice() {
        // The link's pg value "playground-4" ends in the id; the update intent carrying
        // PlaygroundId 4 confirms that. This playground has no name, so the title falls back to
        // "Playground 4" and the no-name prompt is shown.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.lanvazo.com/playground/index.html?pg=playground-4"));
        DetailsActivity unnamed = open(link);
        assertEquals("Playground 4", text(unnamed, R.id.details_playground_name));
        assertTrue(shown(unnamed, R.id.details_no_name));
        // The parking header stays hidden when there is no parking info.
        assertFalse(shown(unnamed, R.id.details_parking_info_header));
        unnamed.findViewById(R.id.details_no_name).performClick();
        Intent update = shadowOf(unnamed).getNextStartedActivity();
        assertEquals(AddOrUpdatePlaygroundActivity.class.getName(), update.getComponent().getClassName());
        // Tapping the no-name prompt opens the edit screen with the playground passed as a
        // parcelable.
        assertEquals(4, ((Playground2) update.getParcelableExtra("playground")).PlaygroundId);

        // The parcel has only its id set, yet the screen shows "Old Mill Park", so the screen
        // loads the rest of the data for id 6 and marks the playground as removed.
        Playground2 passed = new Playground2();
        passed.PlaygroundId = 6;
        DetailsActivity removed = open(new Intent(context(), DetailsActivity.class).putExtra("playground", passed));
        assertEquals("Old Mill Park", text(removed, R.id.details_playground_name));
        assertTrue(shown(removed, R.id.details_playground_removed));
    }

    @Test
    public void details_withPhoto_showsGalleryInsteadOfStreetView() throws Exception {
        // Uploading needs a signed-in token. A 40x30 bitmap is sent for playground 3, and
        // readResponse completes the request before the screen opens so the gallery has something
        // to show.
        signIn("photos@example.com");
        MultipartUploader upload = new MultipartUploader(PlaygroundConstants.API_URL + "playground/images/?playground_id=3",
                "UTF-8", PlaygroundUtils.getToken(prefs()));
        upload.addFile("image", android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888), "3_0.jpg");
        upload.readResponse();

        DetailsActivity activity = open(byId(3));
        LinearLayout gallery = activity.findViewById(R.id.mygallery);
        // Both the single gallery thumbnail and the main image must load before the street-view
        // header is checked.
        waitFor(() -> gallery.getChildCount() == 1 && ((ImageView) activity.findViewById(R.id.main_playground_image)).getDrawable() != null);
        assertTrue(((ImageView) gallery.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        assertFalse(shown(activity, R.id.streetView_header));
    }

    @Test
    public void favorite_signedOutSignsInFirst_thenAddsAndRemoves() {
        // Starts signed out with the outlined heart. Tapping favorite starts login for a result
        // instead of adding.
        DetailsActivity activity = open(byId(2));
        assertEquals(R.drawable.baseline_favorite_border_24, heart(activity));
        shadowOf(activity).clickMenuItem(R.id.action_add_to_favorites);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UserLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Signing in before delivering RESULT_OK means a token exists when the activity resumes
        // the pending favorite action.
        signIn("fan@example.com");
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> activity.getFavorites().size() == 1);
        assertEquals("Added to favorites.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.baseline_favorite_24, heart(activity));
        assertEquals("Creekside Playground", activity.getFavorites().get(0).getName());

        // A second tap removes the favorite. The icon reverts to the outline asynchronously, hence
        // the wait.
        shadowOf(activity).clickMenuItem(R.id.action_add_to_favorites);
        waitFor(() -> heart(activity) == R.drawable.baseline_favorite_border_24);
        assertTrue(activity.getFavorites().isEmpty());
    }

    @Test
    public void shareDirectionsAndStaticMap_startTheirIntents() {
        DetailsActivity activity = open(byId(1));
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Sharing starts a chooser, so the actual SEND intent is the one nested under
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Maple Street Park", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The link slug is the lowercased, hyphenated name followed by the id: "Maple Street Park"
        // with id 1 gives "maple-street-park-1".
        assertEquals("Maple Street Park \nhttps://www.lanvazo.com/playground/index.html?pg=maple-street-park-1\n",
                share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.staticMap_image).performClick();
        // No maps activity is registered yet, so tapping the map only shows a toast.
        assertEquals("No maps app found to show this playground.", ShadowToast.getTextOfLatestToast());
        // Registering an activity with a default https VIEW filter makes it resolvable. Both the
        // directions and map intents then target that component explicitly.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(maps, view);
        shadowOf(activity).clickMenuItem(R.id.action_get_directions);
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(maps, directions.getComponent());
        // Directions put the playground's coordinates in daddr; tapping the map uses the same
        // coordinates in q.
        assertEquals("https://maps.google.com/maps?f=d&daddr=40.0172,-105.2781", directions.getDataString());
        activity.findViewById(R.id.staticMap_image).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals(maps, map.getComponent());
        assertEquals("https://maps.google.com/maps?q=40.0172,-105.2781", map.getDataString());
    }

    @Test
    public void visit_signedInNearThePlayground_isSavedVerified() throws Exception {
        signIn("visitor@example.com");
        // 0.001 degrees north is well inside the 0.004 limit, so the unverified marker in the
        // sheet stays hidden.
        giveLocation(40.0172 + 0.001, -105.2781);
        DetailsActivity activity = open(byId(1));
        Dialog sheet = openVisitSheet(activity);
        assertFalse(sheet.findViewById(R.id.verified).getVisibility() == View.VISIBLE);
        ((RatingBar) sheet.findViewById(R.id.rating)).setRating(4);
        ((EditText) sheet.findViewById(R.id.visit_review)).setText("Great swings");
        sheet.findViewById(R.id.record_visit).performClick();
        waitFor(() -> !sheet.isShowing());
        assertEquals("Visit recorded.", ShadowToast.getTextOfLatestToast());
        // Recording a visit flags the map markers for reload and stores the playground id in
        // preferences.
        assertTrue(prefs().getBoolean("require-map-marker-reload", false));
        assertEquals(1, prefs().getInt("new-visit-playground-id", 0));
        // Reading the visits back from the server confirms playground 1, rating 4.0, the review
        // text and verified 1 were all saved.
        String visits = api("GET", "user/:user_id/visit/", "", activity.getToken()).getResult();
        assertTrue(visits, visits.contains("\"playground_id\":1,") && visits.contains("\"rating\":4.0")
                && visits.contains("\"review\":\"Great swings\"") && visits.contains("\"verified\":1"));

        // No fix yet, then no permission (toasted): the same fallback records an unverified visit
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // Pass 0 has no last-known location. Permissions are denied at the end of that pass, so
        // pass 1 takes the permission path, and only that path shows the toast. Both passes record
        // a visit with verified 0.
        for (int i = 0; i < 2; i++) {
            // Resetting toasts makes showedToast reflect only the current pass.
            ShadowToast.reset();
            Dialog unverified = openVisitSheet(activity);
            assertEquals(i == 1, ShadowToast.showedToast("Please enable location services to be able to log a verified visit!"));
            assertEquals(View.VISIBLE, unverified.findViewById(R.id.verified).getVisibility());
            unverified.findViewById(R.id.record_visit).performClick();
            waitFor(() -> !unverified.isShowing());
            shadowOf((Application) context()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        visits = api("GET", "user/:user_id/visit/", "", activity.getToken()).getResult();
        // Splitting on the pattern gives n+1 pieces for n matches, so this counts exactly 2
        // unverified visits.
        assertEquals(2, visits.split("\"verified\":0").length - 1);
    }

    @Test
    public void visit_signedOut_showsLoginSheet() {
        // Signed out, the visit button opens a login sheet instead of the visit form.
        DetailsActivity activity = open(byId(1));
        activity.findViewById(R.id.visit_fab).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts().contains("Sign in to record your visits."));
        sheet.findViewById(R.id.go_to_login).performClick();
        assertEquals(UserLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Tapping the login button both starts login and dismisses the sheet.
        assertFalse(sheet.isShowing());
    }

    /** Verified means a straight-line distance in degrees under 0.004 from the playground. */
    @Test
    public void visitVerification_boundaryOfFourThousandthsOfADegree() {
        signIn("rules@example.com");
        // The screen opens at the playground itself. Each loop pass sets a new location before
        // reopening the sheet.
        giveLocation(40.0172, -105.2781);
        DetailsActivity activity = open(byId(1));
        // Offsets are (latitude, longitude) in degrees, and the distance is Euclidean, not checked
        // per axis. For example, (0.0028, 0.0028) gives about 0.00396, which is verified, while
        // (0.003, 0.003) gives about 0.00424, which is not, even though each axis is under 0.004.
        double[][] offsets = {{0.0039, 0}, {0, -0.0039}, {0.0041, 0}, {0, 0.0041}, {0.0028, 0.0028}, {0.003, 0.003}};
        boolean[] verified = {true, true, false, false, true, false};
        for (int i = 0; i < offsets.length; i++) {
            giveLocation(40.0172 + offsets[i][0], -105.2781 + offsets[i][1]);
            Dialog sheet = openVisitSheet(activity);
            assertEquals("offset " + i, !verified[i], sheet.findViewById(R.id.verified).getVisibility() == View.VISIBLE);
            // Dismissing the sheet leaves the next opened sheet as the latest dialog.
            sheet.dismiss();
        }
    }

    /**
     * The report screen is built from the for-result intent the details screen started, so it gets
     * the same extras for playground 1.
     */
    private static ReportIssueActivity openReport() {
        DetailsActivity details = open(byId(1));
        details.findViewById(R.id.details_report_issue).performClick();
        Intent report = shadowOf(details).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ReportIssueActivity.class, report).setup().get();
    }

    /**
     * Ticking a box raises a confirmation. Accepting it starts the edit screen for a result, and
     * idle runs pending main-looper work so that start is recorded.
     */
    private static Intent tickAndAccept(ReportIssueActivity activity, int box) {
        ((LinearLayout) activity.findViewById(R.id.issue_checkboxes)).getChildAt(box).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void reportIssue_needsIssueAndDetails_thenMailsAndThanks() {
        ReportIssueActivity activity = openReport();
        assertEquals("Maple Street Park", text(activity, R.id.playgroundNameIssue));
        // With nothing ticked, sending is refused with a toast.
        shadowOf(activity).clickMenuItem(R.id.action_send_email);
        assertEquals("Please select an issue.", ShadowToast.getTextOfLatestToast());

        // Box 0 ("Incorrect name") leads to an update without removal. Box 2 ("Playground no
        // longer exists") passes "remove immediately" as true.
        Intent update = tickAndAccept(activity, 0);
        assertEquals(AddOrUpdatePlaygroundActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("update", update.getStringExtra("type"));
        // The default here is true, so the assertion proves the extra is present and false.
        assertFalse(update.getBooleanExtra("remove immediately", true));
        assertTrue(tickAndAccept(activity, 2).getBooleanExtra("remove immediately", false));
        // Ticked issues alone are not enough; sending also requires a description.
        shadowOf(activity).clickMenuItem(R.id.action_send_email);
        assertEquals("Please describe the issue.", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.issueDetails)).setText("Swings are broken");
        shadowOf(activity).clickMenuItem(R.id.action_send_email);
        // The mail goes through a chooser wrapping a SENDTO "mailto:" intent, which only email
        // apps handle.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Issue report: Maple Street Park (maple-street-park-1)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body lists the ticked issues in box order, then the details text, then the
        // playground link.
        assertEquals("Playground: Maple Street Park\nID: maple-street-park-1\nIssues:\n  -Incorrect name\n"
                        + "  -Playground no longer exists\n\nDetails: Swings are broken\n\n"
                        + "Link: https://www.lanvazo.com/playground/index.html?pg=maple-street-park-1",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        // After sending, a thank-you dialog appears, and its positive button finishes the
        // activity.
        assertTrue(dialogTexts().contains("Thank you for your feedback!"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportIssue_leavingWithContent_asksToDiscard() {
        ReportIssueActivity activity = openReport();
        EditText details = activity.findViewById(R.id.issueDetails);
        details.setText("Gate is broken");
        // Navigating up with text in the details field asks before discarding. The negative button
        // keeps the screen open; the positive button finishes it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AlertDialog discard = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogTexts().contains("Discard your changes?"));
        discard.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        // A fresh report with no content finishes at once without any dialog.
        ReportIssueActivity empty = openReport();
        shadowOf(empty).clickMenuItem(android.R.id.home);
        assertTrue(empty.isFinishing());
    }
}
