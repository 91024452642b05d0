/*
 * Drives the add, update and remove flows for a playground end to end under Robolectric, against
 * the server the Harness exposes. Each screen is built from the intent another screen started, and
 * its result is handed back with receiveResult, as the platform would deliver it. Helpers fill
 * form views, press save, wait on asynchronous work with waitFor and read back what the details
 * screen shows. A shadow FaceDetector makes two blue pixels on one row count as a face, so the
 * tests can check that uploaded photos get blurred. The field request is shared by openUpdate and
 * back, so each back must follow the openUpdate whose result it delivers.
 */
package com.lanvazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.chip.ChipGroup;
import com.lanvazo.activities.AddOrUpdatePlaygroundActivity;
import com.lanvazo.activities.DetailsActivity;
import com.lanvazo.activities.MainActivity;
import com.lanvazo.activities.SelectPlaygroundLocationActivity;
import com.lanvazo.activities.UserLoginActivity;
import com.lanvazo.tasks.PlaygroundSearchRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import app.playground.ui.EditAttributeAdapter;

/** Add, update and remove a playground and pick its location; then savePlayground's rules. */
@Config(shadows = EditPlaygroundTest.EyeDetector.class)
public class EditPlaygroundTest extends Harness {

    /**
     * The device's face detector (Robolectric has no native one and finds nothing): a face is a
     * pair of pure blue eyes on one row, its midpoint between them.
     */
    @Implements(FaceDetector.class)
    public static class EyeDetector {
        /**
         * The real detector this shadow belongs to; Face is an inner class of FaceDetector, so its
         * constructor needs this instance as the outer object.
         */
        @RealObject
        FaceDetector detector;

        /**
         * Scans rows top to bottom and reports at most one face, in faces[0], for the first row
         * holding two or more blue pixels; it returns 1 for that face and 0 otherwise, and never
         * fills any slot past the first.
         */
        @Implementation
        protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // left is the first blue x in the row and right the last; both stay -1 when the
                // row has no blue pixel.
                int left = -1, right = -1;
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    if (bitmap.getPixel(x, y) == Color.BLUE) {
                        if (left < 0) left = x;
                        right = x;
                    }
                }
                // right > left needs two blue pixels at different x; one blue pixel gives left ==
                // right and the row is skipped.
                if (right > left) {
                    // Face has no public constructor, so reflection builds it and fills its
                    // private fields directly.
                    faces[0] = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                            ReflectionHelpers.ClassParameter.from(FaceDetector.class, detector));
                    // Example: photo(40) puts eyes at x 140 and 180 on row 100, giving midpoint
                    // (160, 100) and eye distance 40.
                    ReflectionHelpers.setField(faces[0], "mMidPointX", (left + right) / 2f);
                    ReflectionHelpers.setField(faces[0], "mMidPointY", (float) y);
                    ReflectionHelpers.setField(faces[0], "mEyesDist", (float) (right - left));
                    // Every face found gets this same fixed confidence.
                    ReflectionHelpers.setField(faces[0], "mConfidence", 0.9f);
                    return 1;
                }
            }
            // No row had two blue pixels: no face, and the faces array is left as it was.
            return 0;
        }
    }

    /**
     * Set by openUpdate to the intent the details screen started for a result; back replies to it,
     * so it always belongs to the latest openUpdate.
     */
    private Intent request;

    /** Signs in with the external-link permission: the server grants it, the sign-in commits it. */
    private static void signInWithLinks(String email) throws Exception {
        // The first sign-in supplies the token the grant request needs; 201 is the server's
        // created status.
        signIn(email);
        assertEquals(201, api("POST", "user/:user_id/attribute", UserAttribute.getAttribute("external-link").toJson(),
                PlaygroundUtils.getToken(prefs())).getServerResponseCode());
        // The second sign-in must come after the grant, since the check below expects the flag to
        // be in prefs only then.
        signIn(email);
        assertTrue(prefs().getBoolean("PERMISSION_external-link", false));
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Toasts are reset first so the assertion reads the toast from this click and not an earlier
     * one; a click that shows no toast leaves nothing to match and the assertion fails.
     */
    private static void toastOnSave(Activity activity, String toast) {
        ShadowToast.reset();
        activity.findViewById(R.id.add_or_update_fab).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Only for saves expected to pass: waitFor polls until the activity is finishing, which a
     * refused save never reaches.
     */
    private static void save(Activity activity) {
        activity.findViewById(R.id.add_or_update_fab).performClick();
        waitFor(activity::isFinishing);
    }

    /** A link row: its name and URL fields and remove button. */
    private static LinearLayout linkRow(Activity activity, int index) {
        // The index counts every child of the link list, including rows hidden by their remove
        // button, as updateFromDetailsEditsAndRemovesLinks relies on.
        return (LinearLayout) ((ViewGroup) activity.findViewById(R.id.add_or_update_link_list)).getChildAt(index);
    }

    private static LinearLayout addLink(Activity activity, String name, String url) {
        LinearLayout links = activity.findViewById(R.id.add_or_update_link_list);
        // The add button appends a row, so the new row is taken as the list's last child.
        activity.findViewById(R.id.add_or_update_links_add_button).performClick();
        LinearLayout row = (LinearLayout) links.getChildAt(links.getChildCount() - 1);
        ((EditText) row.findViewById(R.id.add_or_update_link_name)).setText(name);
        ((EditText) row.findViewById(R.id.add_or_update_link_url)).setText(url);
        return row;
    }

    /** The chip group of an attribute card in a category's list (1000 + category index). */
    private static ChipGroup chips(Activity activity, int list, int position) {
        // Each category's list has the view id 1000 plus its index, so the first category's list
        // is 1000.
        RecyclerView recycler = activity.findViewById(1000 + list);
        // Measuring 1000 wide and up to 5000 tall, then laying out, makes the recycler bind the
        // cards that fit; a position beyond them has no view holder, and the next line then
        // throws.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        recycler.layout(0, 0, 1000, 5000);
        return recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.idAttributeCGEdit);
    }

    private static GoogleMap map(SupportMapFragment fragment) {
        // A one-element array lets the callback set the map, since a lambda can only capture an
        // effectively final local.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        // getMapAsync hands the map over later, so this waits until the callback has run.
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds the details screen for a playground id and waits until its outer layout turns
     * visible.
     */
    private static ActivityController<DetailsActivity> openDetails(int id) {
        ActivityController<DetailsActivity> details = Robolectric.buildActivity(DetailsActivity.class,
                new Intent(context(), DetailsActivity.class).putExtra("playground_id", id)).setup();
        waitFor(() -> details.get().findViewById(R.id.details_outer_layout).getVisibility() == View.VISIBLE);
        return details;
    }

    /** The details' edit button: the update screen comes to the front. */
    private AddOrUpdatePlaygroundActivity openUpdate(ActivityController<DetailsActivity> details) {
        // The edit button starts the update screen for a result; the test keeps that intent and
        // builds the screen from it itself.
        details.get().findViewById(R.id.details_fab).performClick();
        request = shadowOf(details.get()).getNextStartedActivityForResult().intent;
        // The details screen goes to the background while the update screen is on top; back later
        // restarts it.
        details.pause().stop();
        return Robolectric.buildActivity(AddOrUpdatePlaygroundActivity.class, request).setup().get();
    }

    /** Back to the details with the update screen's result, as the platform returns it. */
    private void back(ActivityController<DetailsActivity> details, Activity from) {
        // restart, then receiveResult, then resume keeps the platform's order, in which the result
        // arrives before onResume.
        details.restart();
        shadowOf(details.get()).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        details.resume();
    }

    /**
     * Joins the text of each child of the learn-more layout, each followed by ';', e.g. two links
     * give "City park page;Friends of Maple;"; an empty layout gives "".
     */
    private static String links(Activity details) {
        StringBuilder out = new StringBuilder();
        LinearLayout layout = details.findViewById(R.id.details_learn_more);
        for (int i = 0; i < layout.getChildCount(); i++) {
            out.append(((TextView) layout.getChildAt(i)).getText()).append(';');
        }
        return out.toString();
    }

    /** A photo, left half black and right half white, with a face's blue eyes across the edge. */
    private static byte[] photo(int eyesApart) {
        // A 320 by 240 white bitmap whose left 160 columns are painted black, so the
        // black-to-white edge sits at x 160.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        int[] black = new int[160 * 240];
        Arrays.fill(black, Color.BLACK);
        // With a stride of 160, the 160 by 240 black block is written from the top-left corner.
        bitmap.setPixels(black, 0, 160, 0, 0, 160, 240);
        // Both eyes are on row 100, eyesApart / 2 on either side of x 160: photo(40) gives x 140
        // and 180, photo(4) gives 158 and 162; for an odd value, integer division drops the half
        // pixel.
        bitmap.setPixel(160 - eyesApart / 2, 100, Color.BLUE);
        bitmap.setPixel(160 + eyesApart / 2, 100, Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the blue pixels come back exactly when decoded and EyeDetector finds
        // them; the quality argument has no effect for PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Pixels of a row, from x 150 to 169, that are neither black nor white (the edge blurred). */
    private static int greys(Bitmap bitmap, int y) {
        // Only the red channel is read: black has red 0 and white 255, so any value from 41 to 214
        // counts as grey, e.g. an even mix at the edge gives about 127.
        int greys = 0;
        // The 20 columns from 150 to 169 straddle the edge at x 160.
        for (int x = 150; x < 170; x++) {
            int red = Color.red(bitmap.getPixel(x, y));
            if (red > 40 && red < 215) greys++;
        }
        return greys;
    }

    // From the map's menu at its centre, with a link and a photo; saved, details, photo uploaded
    @Test
    public void addFromMapWithLinkAndPhoto() throws Exception {
        // The device location that the near-me search uses, and that the add screen offers as its
        // first point.
        giveLocation(LATITUDE, LONGITUDE);
        signInWithLinks("ada@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idle runs posted work between steps so each screen is settled before the next click.
        idle();
        main.findViewById(R.id.findPlaygroundsNearMe).performClick();
        idle();
        // The map screen is the nav host's current fragment; its map must be ready before the add
        // menu item is used, so map() waits for it.
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container_view);
        Fragment mapScreen = host.getChildFragmentManager().getPrimaryNavigationFragment();
        map((SupportMapFragment) mapScreen.getChildFragmentManager().findFragmentById(R.id.pg_map));
        // Clears earlier started intents so the next one read is the one the menu click starts.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.action_add_playground);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddOrUpdatePlaygroundActivity.class.getName(), add.getComponent().getClassName());

        AddOrUpdatePlaygroundActivity activity = Robolectric.buildActivity(AddOrUpdatePlaygroundActivity.class, add).setup().get();
        assertEquals("Add playground", activity.getTitle().toString());
        // Signed in, setting up the add screen starts nothing, unlike the signed-out case in
        // addAsksSignInFirst.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.add_or_update_edit_location_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker is given the device location set at the start as its first point.
        assertEquals(new LatLng(LATITUDE, LONGITUDE), ((Playground2) pick.getParcelableExtra("playground")).getLatLong());
        SelectPlaygroundLocationActivity picker = Robolectric.buildActivity(SelectPlaygroundLocationActivity.class, pick).setup().get();
        LatLng point = new LatLng(40.0160, -105.2710);
        map((SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.map)).performMapClick(point);
        // Confirm sets the picker's result, which is then passed back by hand to the add screen
        // with the same request intent.
        shadowOf(picker).clickMenuItem(R.id.action_confirm);
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Set again: the picker starts from the confirmed point, and cancelling keeps it
        activity.findViewById(R.id.add_or_update_edit_location_button).performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(point, ((Playground2) pick.getParcelableExtra("playground")).getLatLong());
        // Cancelled with an empty intent; the confirmed point must survive this, as the saved
        // playground's location shows later.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, new Intent());

        field(activity, R.id.add_or_update_playground_name).setText("Pine Hollow Park");
        field(activity, R.id.add_or_update_parking_info).setText("Lot on Pine Street");
        field(activity, R.id.add_or_update_special_notes).setText("Shady in the afternoon");
        // The first card of the first category set to true and the sixth card of the third set to
        // false; saved, they come out as AttValue 1 and 0.
        chips(activity, 0, 0).check(R.id.attTrue);
        chips(activity, 2, 5).check(R.id.attFalse);
        addLink(activity, "Town page", "https://town.example.org/pine-hollow");

        // The URI is registered with the shadow resolver, so the screen reads the PNG bytes of
        // photo(40) when it opens it.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(photo(40)));
        View photos = activity.findViewById(R.id.uploaded_image_list);
        // The add-photo control is found by position: it is the form's next child after the box
        // holding the photo list.
        ViewGroup form = (ViewGroup) photos.getParent().getParent();
        form.getChildAt(form.indexOfChild((View) photos.getParent()) + 1).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser returns the URI as its data, and the photo list then holds one picture.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(1, ((ViewGroup) photos).getChildCount());

        // The save goes through the server; once the screen finishes, the success toast is the
        // latest one.
        save(activity);
        assertEquals("Playground saved.", ShadowToast.getTextOfLatestToast());
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        Playground2 saved = details.getParcelableExtra("playground");
        // 7 is the id the server gives this new playground.
        assertEquals(7, saved.PlaygroundId);
        assertEquals(point, saved.getLatLong());
        StringBuilder set = new StringBuilder();
        // Attributes left unset carry AttValue 2 and are skipped, so only the two chosen remain,
        // in list order.
        for (PlaygroundAttribute a : saved.attributes) {
            if (a.AttValue != 2) set.append(a.Attribute).append('=').append(a.AttValue).append(' ');
        }
        assertEquals("Swings=1 Fenced=0 ", set.toString());

        DetailsActivity shown = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
        LinearLayout gallery = shown.findViewById(R.id.mygallery);
        // Photos load asynchronously, so this waits until the gallery holds the one uploaded.
        waitFor(() -> gallery.getChildCount() == 1);
        assertEquals("Pine Hollow Park", text(shown, R.id.details_playground_name));
        assertEquals("Lot on Pine Street", text(shown, R.id.details_parking_info));
        assertEquals("Shady in the afternoon", text(shown, R.id.details_special_notes));
        assertEquals("Town page;", links(shown));

        // The server has the photo: the face (around the eyes) blurred, the edge below it sharp.
        try (InputStream in = new URL(SERVER.baseUrl() + "images/1.jpg").openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            // The uploaded photo keeps the full width of 320.
            assertEquals(320, uploaded.getWidth());
            // Row 120 lies near the eyes on row 100, so the edge there is blurred and at least 6
            // of the 20 pixels around it are grey.
            assertTrue(greys(uploaded, 120) >= 6);
            // Row 220 lies well below the face, so the edge there stays sharp, with no grey pixel.
            assertEquals(0, greys(uploaded, 220));
        }
    }

    // A small face (eyes 4 px apart, a square under 16 px) is blurred too
    @Test
    public void smallFaceIsBlurred() {
        // The eyes sit at x 158 and 162, only 4 pixels apart.
        byte[] small = photo(4);
        // copy with true gives a mutable ARGB_8888 bitmap to pass to addPlaygroundImage.
        Bitmap bitmap = BitmapFactory.decodeByteArray(small, 0, small.length).copy(Bitmap.Config.ARGB_8888, true);
        Bitmap saved = new Playground2().addPlaygroundImage(bitmap).getPlaygroundImage("");
        // Its square, x 156 to 167, is one colour: the eyes and the edge between them are gone
        assertEquals(saved.getPixel(157, 100), saved.getPixel(166, 100));
        // At x 150, outside the blurred square, the pixel keeps its black.
        assertEquals(Color.BLACK, saved.getPixel(150, 100));
    }

    // Signed out, the add screen asks to sign in first; cancelling that closes it
    @Test
    public void addAsksSignInFirst() {
        // No sign-in happens first, so the add screen opens signed out.
        Intent add = new Intent(context(), AddOrUpdatePlaygroundActivity.class).putExtra("type", "add");
        AddOrUpdatePlaygroundActivity activity = Robolectric.buildActivity(AddOrUpdatePlaygroundActivity.class, add).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UserLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The link section stays hidden while signed out.
        assertEquals(View.GONE, activity.findViewById(R.id.add_or_update_links).getVisibility());
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, new Intent());
        // Cancelling the sign-in closes the add screen.
        assertTrue(activity.isFinishing());
    }

    // The details' edit button; form filled; notes and a link edited, a link added, then removed
    @Test
    public void updateFromDetailsEditsAndRemovesLinks() throws Exception {
        signInWithLinks("bea@example.com");
        ActivityController<DetailsActivity> details = openDetails(1);
        AddOrUpdatePlaygroundActivity update = openUpdate(details);
        assertEquals("Update playground", update.getTitle().toString());
        assertEquals("Maple Street Park", field(update, R.id.add_or_update_playground_name).getText().toString());
        assertEquals("Street parking on Maple Street", field(update, R.id.add_or_update_parking_info).getText().toString());
        // The fourth category's first card comes filled from playground 1's stored values, set to
        // false.
        assertEquals(R.id.attFalse, chips(update, 3, 0).getCheckedChipId());
        // This name field is kept and edited after the form is checked, to test changing an
        // existing link.
        EditText linkName = linkRow(update, 0).findViewById(R.id.add_or_update_link_name);
        assertEquals("Park page", linkName.getText().toString());
        assertEquals("https://parks.example.org/maple-street",
                ((EditText) linkRow(update, 0).findViewById(R.id.add_or_update_link_url)).getText().toString());

        field(update, R.id.add_or_update_special_notes).setText("New fence");
        linkName.setText("City park page");
        addLink(update, "Friends of Maple", "https://friends.example.org");
        save(update);
        // RESULT_OK is what back hands to the details screen so it shows the new values.
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        back(details, update);
        // The details screen loads again after the result, so this waits until it is visible
        // before reading.
        waitFor(() -> details.get().findViewById(R.id.details_outer_layout).getVisibility() == View.VISIBLE);
        assertEquals("New fence", text(details.get(), R.id.details_special_notes));
        assertEquals("City park page;Friends of Maple;", links(details.get()));

        update = openUpdate(details);
        // Both links are now stored, so the form opens with two rows.
        assertEquals(2, ((ViewGroup) update.findViewById(R.id.add_or_update_link_list)).getChildCount());
        linkRow(update, 0).findViewById(R.id.remove_link).performClick();
        // Removing hides the row rather than deleting it, so it stays at index 0, and the save
        // must leave it out.
        assertEquals(View.GONE, linkRow(update, 0).getVisibility());
        save(update);
        back(details, update);
        waitFor(() -> details.get().findViewById(R.id.details_outer_layout).getVisibility() == View.VISIBLE);
        // Only the second link remains after the save.
        assertEquals("Friends of Maple;", links(details.get()));
    }

    // A playground passed without attributes (details still loading) has them fetched
    @Test
    public void updateFetchesMissingAttributes() {
        // A plain sign-in is enough here; the links play no part.
        signIn("dee@example.com");
        Playground2 loading = new Playground2();
        // Only the id is set and the attributes list is empty, as when the details screen has not
        // finished loading.
        loading.PlaygroundId = 2;
        Intent intent = new Intent(context(), AddOrUpdatePlaygroundActivity.class).putExtra("type", "update").putExtra("playground", loading);
        AddOrUpdatePlaygroundActivity update = Robolectric.buildActivity(AddOrUpdatePlaygroundActivity.class, intent).setup().get();
        // The first category's list, id 1000, appears only once the attributes have been fetched.
        waitFor(() -> update.findViewById(1000) != null);
        assertEquals(View.GONE, update.findViewById(R.id.details_attribute_loader).getVisibility());
        assertEquals(R.id.attTrue, chips(update, 0, 0).getCheckedChipId());
        // An attribute the server has no value for shows no checked chip.
        assertEquals(View.NO_ID, chips(update, 0, 1).getCheckedChipId());
        assertEquals(R.id.attTrue, chips(update, 2, 1).getCheckedChipId());

        // A card bound again, to an attribute without a value, keeps no chip of the one before
        RecyclerView equipment = update.findViewById(1000);
        EditAttributeAdapter adapter = (EditAttributeAdapter) equipment.getAdapter();
        // A fresh card bound to position 0 (checked true above) and then to position 1
        // (unchecked): any chip left from the first binding would show up here.
        EditAttributeAdapter.EditAttributeViewHolder card = adapter.onCreateViewHolder(equipment, 0);
        adapter.onBindViewHolder(card, 0);
        adapter.onBindViewHolder(card, 1);
        assertEquals(View.NO_ID, ((ChipGroup) card.itemView.findViewById(R.id.idAttributeCGEdit)).getCheckedChipId());
    }

    // A fetch cancelled by leaving the screen (the photo picker) runs again on return;
    // a failed one shows the problem and stops its loader
    @Test
    public void attributesFetchRestartsOnReturnAndStopsOnError() {
        signIn("fay@example.com");
        Playground2 loading = new Playground2();
        loading.PlaygroundId = 2;
        Intent intent = new Intent(context(), AddOrUpdatePlaygroundActivity.class).putExtra("type", "update").putExtra("playground", loading);
        // A paused executor queues the fetch without running it, so stopping the screen cancels it
        // before it ever ran.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        ActivityController<AddOrUpdatePlaygroundActivity> update = Robolectric.buildActivity(AddOrUpdatePlaygroundActivity.class, intent).setup();
        update.pause().stop();
        // The real pool is restored before the restart, so the fetch started on return actually
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        update.restart().resume();
        waitFor(() -> update.get().findViewById(1000) != null);
        // The fetch run again on return filled the first card.
        assertEquals(R.id.attTrue, chips(update.get(), 0, 0).getCheckedChipId());

        Playground2 gone = new Playground2();
        // The server has no playground 99, and its reply to the fetch is an error.
        gone.PlaygroundId = 99;
        // The same intent is reused, with its playground extra replaced.
        AddOrUpdatePlaygroundActivity unknown = Robolectric.buildActivity(AddOrUpdatePlaygroundActivity.class, intent.putExtra("playground", gone)).setup().get();
        waitFor(() -> dialogTexts().contains("Unrecognized server response code"));
        // After the error dialog, the attribute loader is hidden rather than left spinning.
        assertEquals(View.GONE, unknown.findViewById(R.id.details_attribute_loader).getVisibility());
    }

    // Remove from the update screen: confirm, a reason; flagged, details closed, not found
    @Test
    public void removeFlagsWithReasonAndClosesDetails() throws Exception {
        signIn("eve@example.com");
        // Playground 3, whose removal is tested below.
        ActivityController<DetailsActivity> details = openDetails(3);
        AddOrUpdatePlaygroundActivity update = openUpdate(details);
        // A cancelled reason removes nothing: a save after it is an ordinary update
        shadowOf(update).clickMenuItem(R.id.action_discard);
        // Confirming the first dialog opens the reasons dialog once idle has run; its negative
        // button cancels it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The save that follows the cancelled removal is an ordinary update, with RESULT_OK and
        // the saved toast.
        save(update);
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        assertEquals("Playground saved.", ShadowToast.getTextOfLatestToast());
        back(details, update);
        waitFor(() -> details.get().findViewById(R.id.details_outer_layout).getVisibility() == View.VISIBLE);

        update = openUpdate(details);
        shadowOf(update).clickMenuItem(R.id.action_discard);
        // The dialog texts are passed as the failure message, so a mismatch shows what was shown.
        assertTrue(dialogTexts(), dialogTexts().contains("Are you sure you wish to remove Hilltop Commons?"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        // The reasons dialog's positive button stays disabled until a reason is chosen.
        assertFalse(reasons.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Chooses the second reason in the list.
        shadowOf(reasons).clickOnItem(1);
        ((EditText) ((ViewGroup) shadowOf(reasons).getView()).getChildAt(0)).setText("Fenced off for years");
        reasons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(update::isFinishing);
        assertEquals("Playground removed.", ShadowToast.getTextOfLatestToast());
        // The update screen ends with result code 9 for a removal, not RESULT_OK.
        assertEquals(9, shadowOf(update).getResultCode());
        Playground2 removed = shadowOf(update).getResultIntent().getParcelableExtra("playground");
        assertEquals(1, removed.Flagged);
        // The notes become the old notes first, then the removal text, then the typed reason,
        // joined by spaces.
        assertEquals("Steep path from the road This playground has been removed. There is no playground here. Fenced off for years",
                removed.SpecialNotes);

        back(details, update);
        // Given that result, the details screen sets the same code as its own result and finishes.
        assertEquals(9, shadowOf(details.get()).getResultCode());
        assertTrue(details.get().isFinishing());
        // Searches a box with corners 40.03, -105.25 and 40.00, -105.29, which holds playgrounds 2
        // and 3; the trailing comma in each match keeps id 3 from matching ids such as 30.
        ApiResult found = new PlaygroundSearchRequest(new LatLng(40.03, -105.25), new LatLng(40.00, -105.29), "", "").search();
        assertFalse(found.getResult().contains("\"playground_id\":3,"));
        assertTrue(found.getResult().contains("\"playground_id\":2,"));
    }

    // No point yet is refused; a tap places the marker and reloads street view; a drag moves it; confirm; cancel
    @Test
    public void pickLocationTapDragConfirmOrCancel() {
        // A playground without coordinates, so the map opens with no marker.
        Intent intent = new Intent(context(), SelectPlaygroundLocationActivity.class).putExtra("playground", new Playground2());
        SelectPlaygroundLocationActivity picker = Robolectric.buildActivity(SelectPlaygroundLocationActivity.class, intent).setup().get();
        GoogleMap map = map((SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.map));
        String none = "No street view image is available at this point.";
        // Without a point, the street view lookup finds nothing.
        waitFor(() -> text(picker, R.id.streetView_info).equals(none));
        assertTrue(map.getMarkers().isEmpty());
        // Confirming with no point is refused with a toast, and the picker stays open.
        shadowOf(picker).clickMenuItem(R.id.action_confirm);
        assertEquals("Please select a playground location", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        LatLng tap = new LatLng(40.02, -105.27);
        map.performMapClick(tap);
        // Right after the tap the street view text shows its loading message, leading space
        // included.
        assertEquals(" Retrieving street view...", text(picker, R.id.streetView_info));
        assertEquals(tap, map.getMarkers().get(0).getPosition());
        assertEquals("Drag the marker to fine-tune the location.", text(picker, R.id.location_info));
        // The street view lookup must end before the drag, so the two do not overlap.
        waitFor(() -> text(picker, R.id.streetView_info).equals(none));
        // The drag moves the marker, so confirming returns the dragged point, not the tapped one.
        map.performMarkerDrag(map.getMarkers().get(0), new LatLng(40.021, -105.271));
        shadowOf(picker).clickMenuItem(R.id.action_confirm);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Playground2 picked = shadowOf(picker).getResultIntent().getParcelableExtra("playground");
        // A delta of 0 means the coordinates must match exactly.
        assertEquals(40.021, picked.Latitude, 0);
        assertEquals(-105.271, picked.Longitude, 0);

        Playground2 existing = new Playground2();
        existing.PlaygroundId = 1;
        existing.Latitude = 40.0172;
        existing.Longitude = -105.2781;
        // The same intent reused for a playground with coordinates, so the marker opens at them.
        intent.putExtra("playground", existing);
        SelectPlaygroundLocationActivity again = Robolectric.buildActivity(SelectPlaygroundLocationActivity.class, intent).setup().get();
        GoogleMap second = map((SupportMapFragment) again.getSupportFragmentManager().findFragmentById(R.id.map));
        assertEquals(existing.getLatLong(), second.getMarkers().get(0).getPosition());
        shadowOf(again).clickMenuItem(R.id.action_cancel);
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        // Cancelling returns a result intent without a playground.
        assertNull(shadowOf(again).getResultIntent().getParcelableExtra("playground"));
    }

    // Rules: savePlayground's toasts for each missing field and for bad links; no-name and a removed link pass
    @Test
    public void saveNeedsNameLocationAndValidLinks() throws Exception {
        signInWithLinks("cy@example.com");
        Intent add = new Intent(context(), AddOrUpdatePlaygroundActivity.class).putExtra("type", "add");
        AddOrUpdatePlaygroundActivity activity = Robolectric.buildActivity(AddOrUpdatePlaygroundActivity.class, add).setup().get();
        // Neither name nor location is set, so both are asked for in one toast.
        toastOnSave(activity, "Please give the playground a name and a location.");
        EditText name = field(activity, R.id.add_or_update_playground_name);
        name.setText("Elm Park");
        toastOnSave(activity, "Please choose the playground's location.");

        activity.findViewById(R.id.add_or_update_edit_location_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Playground2 placed = pick.getParcelableExtra("playground");
        // Only the latitude is set, and the location is still refused.
        placed.Latitude = 40.011;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("playground", placed));
        toastOnSave(activity, "Please choose the playground's location.");
        // With the longitude set, the location counts as chosen, and only the empty name is
        // refused.
        placed.Longitude = -105.281;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("playground", placed));
        name.setText("");
        toastOnSave(activity, "Please give the playground a name.");

        name.setText("Elm Park");
        // A link with a URL but no name is refused.
        LinearLayout link = addLink(activity, "", "https://elm.example.org");
        toastOnSave(activity, "Each link needs a name and a valid URL.");
        ((EditText) link.findViewById(R.id.add_or_update_link_name)).setText("Elm");
        ((EditText) link.findViewById(R.id.add_or_update_link_url)).setText("see the sign");
        toastOnSave(activity, "Each link needs a name and a valid URL.");

        // The removed link is left out of the checks and out of the save.
        link.findViewById(R.id.remove_link).performClick();
        name.setText("");
        ((CheckBox) activity.findViewById(R.id.add_or_update_playground_no_name_checkbox)).setChecked(true);
        assertFalse(name.isEnabled());
        save(activity);
        Playground2 saved = shadowOf(activity).getNextStartedActivity().getParcelableExtra("playground");
        // The playground is saved as "Playground 7" rather than with an empty name.
        assertEquals("Playground 7", saved.getName());
        // The removed link was not saved, so the list of links is empty.
        assertTrue(saved.links.isEmpty());
    }
}
