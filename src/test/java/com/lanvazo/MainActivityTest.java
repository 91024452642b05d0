/*
 * Drives MainActivity and a few neighbouring screens against the shared server. It covers the EULA
 * prompt and its stored answer, and syncing a signed-in user's server attributes into preferences
 * at start. It also covers location permission, fixes and the services-off dialog, the ad holders
 * on four screens, and WebViewActivity loading its url extra. Each start() builds a fresh activity
 * and idles the main looper so dialogs raised during start-up are already showing. Tests that are
 * not about the EULA call agreeEula first so its dialog stays away.
 */
package com.lanvazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.lanvazo.activities.DetailsActivity;
import com.lanvazo.activities.MainActivity;
import com.lanvazo.activities.ReportIssueActivity;
import com.lanvazo.activities.UserLoginActivity;
import com.lanvazo.activities.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Start, location, ads and the web view. */
public class MainActivityTest extends Harness {

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void agreeEula() {
        // Stores the same value that accepting the dialog stores, as
        // startShowsMainScreenAndAsksEulaOnce checks; commit writes synchronously before the next
        // activity starts.
        prefs().edit().putString("EULA_KEY", "User Agreed to EULA").commit();
    }

    private static String eula() {
        return context().getString(R.string.EULA_message);
    }

    @Test
    public void startShowsMainScreenAndAsksEulaOnce() {
        MainActivity activity = start();
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container_view);
        assertEquals(R.id.mainFragment, host.getNavController().getCurrentDestination().getId());
        assertEquals("Lanvazo", activity.getSupportActionBar().getTitle().toString());
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // The navigation drawer menu is expected to hold six items.
        assertEquals(6, drawer.getMenu().size());
        assertTrue(texts(activity.findViewById(R.id.main_fragment_container_view)).contains("Find playgrounds near me"));

        assertTrue(dialogTexts().contains(eula()));
        // Declining finishes the activity and stores nothing, so EULA_KEY still reads as the
        // default "".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals("", prefs().getString("EULA_KEY", ""));

        // Because nothing was stored, a second start asks again; accepting then stores the
        // agreement.
        start();
        assertTrue(dialogTexts().contains(eula()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("User Agreed to EULA", prefs().getString("EULA_KEY", ""));

        start();
        // With the agreement stored, a third start shows no EULA dialog.
        assertFalse(dialogTexts().contains(eula()));
    }

    @Test
    public void startSyncsProfileOfSignedInUser() throws Exception {
        signIn("ann@example.com");
        String token = PlaygroundUtils.getToken(prefs());
        // Both attributes are granted on the server only, before the activity starts.
        api("POST", "user/:user_id/attribute", UserAttribute.getAttribute("external-link").toJson(), token);
        api("POST", "user/:user_id/attribute", UserAttribute.getAttribute("helper").toJson(), token);
        // A permission held only locally and not granted on the server; its removal after start
        // shows the sync replaces local permissions rather than merging with them.
        prefs().edit().putBoolean("PERMISSION_no-ads", true).commit();
        agreeEula();

        start();
        // The sync runs in the background, so the test waits for the helper badge before checking
        // the permission keys.
        waitFor(() -> prefs().getBoolean("BADGE_helper", false));
        assertTrue(prefs().getBoolean("PERMISSION_external-link", false));
        assertFalse(prefs().contains("PERMISSION_no-ads"));
    }

    @Test
    public void locationFillsViewModel() {
        giveLocation(LATITUDE, LONGITUDE);
        agreeEula();
        MainActivity activity = start();
        // The fix reaches the view model asynchronously, so the test waits for the first value.
        waitFor(() -> activity.viewModel.getLocationLiveData().getValue() != null);
        assertEquals(new LatLng(LATITUDE, LONGITUDE), activity.viewModel.getLocationLiveData().getValue());
        // With permission held and GPS on, neither the permission banner nor any dialog appears.
        assertFalse(texts(activity.getWindow().getDecorView()).contains("Allow location access"));
        assertEquals("", dialogTexts());

        // A second fix reaches the same listener and updates the LiveData without a restart.
        giveLocation(40.02, -105.26);
        idle();
        assertEquals(new LatLng(40.02, -105.26), activity.viewModel.getLocationLiveData().getValue());
    }

    @Test
    public void withoutPermissionTheButtonAsksAndARefusalToasts() {
        agreeEula();
        MainActivity activity = start();
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Allow location access"));
        activity.findViewById(R.id.request_location_permissions).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 is reused when the result is delivered below.
        assertEquals(1, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // The result is delivered by calling the callback directly, with every entry denied, which
        // must raise the denial toast.
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(context().getString(R.string.location_permission_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationServicesOffOffersSettings() {
        shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Permissions are held but both providers are off, which leads to the services-off dialog
        // instead of the permission banner.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        agreeEula();
        MainActivity activity = start();
        String title = context().getString(R.string.location_services_title);
        // The dialog is found by its title among all shown dialogs rather than by taking the
        // latest, so another dialog raised at start does not matter.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && texts(d.getWindow().getDecorView()).contains(title)).findFirst().get();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the system location-source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** The ad holder of each screen with ads: main, details, report, login. */
    private static String[] ads() {
        MainActivity main = start();
        // The details screen is built for playground 1, which the seeded server knows.
        Activity details = Robolectric.buildActivity(DetailsActivity.class,
                new Intent(context(), DetailsActivity.class).putExtra("playground_id", 1)).setup().get();
        Activity report = Robolectric.buildActivity(ReportIssueActivity.class).setup().get();
        Activity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        // Each entry is "Ad\n" while its holder is visible and "" once it is hidden, because
        // collect skips invisible subtrees.
        return new String[]{texts(main.findViewById(R.id.adView_main_layout)), texts(details.findViewById(R.id.adView_layout)),
                texts(report.findViewById(R.id.adView_layout)), texts(login.findViewById(R.id.adView_layout))};
    }

    @Test
    public void adsShowUnlessNoAdsHolder() throws Exception {
        agreeEula();
        // With no one signed in, all four screens show an ad.
        assertEquals(Arrays.asList("Ad\n", "Ad\n", "Ad\n", "Ad\n"), Arrays.asList(ads()));

        signIn("bo@example.com");
        // no-ads is granted on the server; the restart below syncs it into PERMISSION_no-ads.
        api("POST", "user/:user_id/attribute", UserAttribute.getAttribute("no-ads").toJson(), PlaygroundUtils.getToken(prefs()));
        start();
        waitFor(() -> prefs().getBoolean("PERMISSION_no-ads", false));
        // Activities built after the preference is set show no ad text on any of the four screens.
        assertEquals(Arrays.asList("", "", "", ""), Arrays.asList(ads()));
    }

    @Test
    public void webViewLoadsItsUrl() {
        String url = "https://www.swingset-app.example/faq.html";
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(context(), WebViewActivity.class).putExtra("url", url)).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // The shadow WebView records the last URL it was asked to load; no page is fetched.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }
}
