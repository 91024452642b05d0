/*
 * Gives every test class one shared server, started once when Harness loads, and resets it before
 * each test. The server's base URL is published under PlaygroundConstants.SERVER_PROPERTY so the
 * app's requests go to it. Tests then drive the app through Robolectric. waitFor pumps the main
 * looper until a condition holds or 15 seconds pass. giveLocation grants location and feeds a GPS
 * fix, and signIn walks UserLoginActivity through the account chooser. texts and dialogTexts
 * flatten visible text for assertions. api sends raw JSON requests using the user id that sign-in
 * left in the default preferences.
 */
package com.lanvazo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lanvazo.activities.UserLoginActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import server.StandInServer;

/** Shared set-up of the app's tests: the stand-in server, sign-in and waiting for tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    public static final double LATITUDE = 40.0150;
    public static final double LONGITUDE = -105.2705;
    /**
     * Static and initialized when Harness loads, so the server is running and its property is set
     * before any test body runs; every subclass shares this one instance.
     */
    protected static final StandInServer SERVER = startServer();

    private static StandInServer startServer() {
        StandInServer server = StandInServer.start(0);
        // The base URL is only known once the server has started, so it is published here rather
        // than as a constant.
        System.setProperty(PlaygroundConstants.SERVER_PROPERTY, server.baseUrl());
        return server;
    }

    /** Back to the seed; as on a device, bytes that are no image decode to null. */
    @Before
    public void resetServer() {
        // SERVER is shared by all tests, so visits and attributes posted by one test would
        // otherwise leak into the next.
        SERVER.reset();
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the tasks already due on the main looper; tasks posted with a delay stay queued.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as background tasks finish. */
    public static void waitFor(BooleanSupplier condition) {
        // Background tasks run on real threads, so the deadline uses wall time and the loop sleeps
        // rather than advancing a fake clock.
        long end = System.currentTimeMillis() + 15000;
        // Idling once before the first check lets a condition that queued main-thread work already
        // satisfies return without sleeping.
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop and the test.
                fail("timed out");
            }
            try {
                // Polls every 20 ms; each pass idles again so results that background threads
                // posted to the main looper get delivered before the next check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    /** Grants location and gives the platform a fix near the seeded playgrounds. */
    public static void giveLocation(double latitude, double longitude) {
        // Both permissions are granted, so code that checks either fine or coarse access finds it
        // held.
        shadowOf((android.app.Application) context()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Gives the fix a current timestamp instead of zero.
        location.setTime(System.currentTimeMillis());
        // The GPS provider is reported as enabled; simulateLocation then hands the fix to
        // registered listeners and records it as the last known location.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /** Signs in through UserLoginActivity, choosing the account in the platform's chooser. */
    protected static void signIn(String email) {
        // The account must exist in the shadow AccountManager for the chooser's answer below to
        // name a real account.
        shadowOf(AccountManager.get(context())).addAccount(new Account(email, "com.google"));
        ActivityController<UserLoginActivity> controller = Robolectric.buildActivity(UserLoginActivity.class).setup();
        UserLoginActivity activity = controller.get();
        activity.findViewById(R.id.sign_in_button).performClick();
        // The sign-in click starts the chooser for a result; the test takes that intent and
        // answers as if the user had picked this email under KEY_ACCOUNT_NAME.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent chosen = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, chosen);
        // The activity finishes itself once sign-in completes in the background, so its finishing
        // marks the end of sign-in.
        waitFor(activity::isFinishing);
    }

    /** Every text shown in a view tree, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Both GONE and INVISIBLE views are skipped together with their whole subtree, which is
        // why a hidden ad holder yields "".
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add no line: a TextView showing "Ad" beside an empty one gives "Ad\n".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The texts of the dialog shown last, or "" when none is showing. */
    public static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as none and gives "".
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    protected static android.content.SharedPreferences prefs() {
        return androidx.preference.PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** A JSON API call (path after v3/) with this token, as the user signed in last. */
    protected static ApiResult api(String method, String path, String body, String token) throws java.io.IOException {
        UserSession session = new UserSession();
        // Reads 0 when no one has signed in, giving UserId "0".
        session.UserId = String.valueOf(prefs().getInt("PGB_USER_ID", 0));
        session.Token = token;
        return new com.lanvazo.tasks.ApiClient(session).request(method, PlaygroundConstants.JSON_API_URL + path, body, true, null);
    }
}
