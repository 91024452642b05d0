/*
 * Drives the Settings screen of MainActivity under Robolectric. openSettings starts the activity
 * and reaches Settings through the drawer, while click and answer press preferences and dialog
 * buttons. signInFromSettings completes the login screen that Settings starts by handing its
 * result back by hand. Each helper calls idle() after acting, before the test reads anything. The
 * activity and settings fields are replaced on every openSettings call, and billing's static test
 * product is cleared after each test.
 */
package com.lanvazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.Preference;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;
import com.lanvazo.activities.MainActivity;
import com.lanvazo.activities.UserLoginActivity;
import com.lanvazo.activities.WebViewActivity;
import com.lanvazo.ui.main.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

/** Settings and the pro upgrade. */
public class SettingsTest extends Harness {
    private MainActivity activity;
    private SettingsFragment settings;

    @Before
    public void agreeEula() {
        prefs().edit().putString("EULA_KEY", "User Agreed to EULA").commit();
    }

    /**
     * setTestProduct(null, ...) puts the stub's store product back and clears any unused pending
     * purchase. That state is static, so without this it would carry into the next test.
     */
    @After
    public void resetBilling() {
        BillingClient.setTestProduct(null, null, null);
    }

    /** Starts the app (this intent, or a plain start) and opens Settings from the drawer. */
    private void openSettings(Intent intent) {
        // A null intent gives a plain launch; setup() takes the activity through create, start and
        // resume.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.settingsFragment, 0);
        idle();
        // The current destination of the navigation host is its primary navigation fragment, which
        // is Settings after the drawer action.
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container_view);
        settings = (SettingsFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private Preference pref(String key) {
        return settings.findPreference(key);
    }

    /**
     * Returns the preference looked up again after idle(), so the caller reads the title and
     * summary the click handler left.
     */
    private Preference click(String key) {
        pref(key).performClick();
        idle();
        return pref(key);
    }

    /**
     * Presses a button on the most recently shown AlertDialog; with no dialog shown this fails
     * with a NullPointerException.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** Signs in on the login screen that Settings started, and hands its result back. */
    private void signInFromSettings(String email) {
        // Robolectric records started activities but does not run them. The login intent is
        // therefore taken from the queue, and its result is delivered with receiveResult after
        // signIn.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
        signIn(email);
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent());
        idle();
    }

    @Test
    public void signInAndOut() {
        openSettings(null);
        assertEquals("Sign In", click("account_key").getTitle().toString());
        signInFromSettings("cy@example.com");
        assertEquals("Sign Out", pref("account_key").getTitle().toString());
        assertEquals("Signed in as cy@example.com", pref("account_key").getSummary().toString());
        // An added id is stored so that the last assertion can show sign-out empties the view
        // model's added ids.
        activity.viewModel.addAddedId(3);

        click("account_key");
        assertTrue(dialogTexts().contains("Do you wish to sign out of account cy@example.com?"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sign In", pref("account_key").getTitle().toString());
        assertEquals("", pref("account_key").getSummary().toString());
        assertEquals("You are signed out.", ShadowToast.getTextOfLatestToast());
        // Sign-out leaves empty strings, not missing keys, for user, token and favorites, and
        // stores the external-link permission as false.
        assertEquals("", prefs().getString("user", null));
        assertEquals("", PlaygroundUtils.getToken(prefs()));
        assertEquals("", prefs().getString("user_favorites", null));
        assertFalse(prefs().getBoolean("PERMISSION_external-link", true));
        assertTrue(activity.viewModel.getAddedIds().isEmpty());
    }

    @Test
    public void deleteAccount() throws Exception {
        signIn("di@example.com");
        String token = PlaygroundUtils.getToken(prefs());
        openSettings(null);
        assertFalse(pref("manage_key").isVisible());
        click("delete_account_key");
        assertTrue(dialogTexts().contains("delete the Swingset account for di@example.com"));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Your account has been deleted. You are signed out.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Sign In", pref("account_key").getTitle().toString());
        // The server refuses, with 401, the token held before deletion.
        assertEquals(401, api("GET", "user/", "", token).getServerResponseCode());

        // Signed out, the delete entry asks for sign-in first; its positive button opens the login
        // screen that signInFromSettings completes.
        click("delete_account_key");
        assertTrue(dialogTexts().contains("you first need to sign in"));
        answer(DialogInterface.BUTTON_POSITIVE);
        signInFromSettings("di@example.com");
        // Deleting the account on the server behind the app's back makes the app's own delete
        // fail, which must surface as the delete problem message.
        api("DELETE", "user/:user_id/", "", PlaygroundUtils.getToken(prefs()));
        click("delete_account_key");
        answer(DialogInterface.BUTTON_POSITIVE);
        String problem = context().getString(R.string.delete_my_account_problem);
        waitFor(() -> problem.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void linksVersionAndRate() {
        openSettings(null);
        // Each preference key must open WebViewActivity with exactly this url extra. Each click
        // starts one activity, which getNextStartedActivity takes in turn.
        String[][] links = {{"faqs_key", "https://www.swingset-app.example/faq.html"},
                {"contact_us_key", "https://www.swingset-app.example/#contact"},
                {"contributors_key", "https://www.openstreetmap.org/copyright"},
                {"privacy_policy_key", "https://www.swingset-app.example/termsprivacy.html"},
                {"terms_of_use_key", "https://www.swingset-app.example/termsprivacy.html"}};
        for (String[] link : links) {
            click(link[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(link[1], started.getStringExtra("url"));
        }
        assertEquals("Version 1.0 (1)", pref("version_key").getSummary().toString());

        Uri store = Uri.parse("market://details?id=com.lanvazo");
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.lanvazo");
        // With checkActivities on, starting an activity that nothing resolves throws
        // ActivityNotFoundException. At first only the web URL resolves, so rate ends on the web
        // page; once the store URI resolves, rate uses it instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web),
                ShadowResolveInfo.newResolveInfo("Browser", "com.example.browser"));
        click("rate_key");
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, store),
                ShadowResolveInfo.newResolveInfo("Store", "com.example.store"));
        click("rate_key");
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void upgradeAnswersUnpaid() {
        signIn("ed@example.com");
        openSettings(null);
        click("pro_upgrade");
        assertTrue(dialogTexts().contains(context().getString(R.string.purchase_canceled_title)));
        assertFalse(prefs().contains("PERMISSION_no-ads"));
    }

    @Test
    public void proUpgrade() throws Exception {
        // Product, base plan and offer token that the stub will sell once; the app's next billing
        // flow for that offer reports a purchase.
        BillingClient.setTestProduct("unlimited_account", "annual-plan", "annual-offer");
        signIn("ed@example.com");
        openSettings(null);
        boolean[] acknowledged = {false};
        activity.acknowledgeListener = result -> acknowledged[0] = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
        click("pro_upgrade");
        AlertDialog bought = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogTexts().contains(context().getString(R.string.purchase_success_title)));
        // The permission arrives after the success dialog shows, so the test waits for it.
        waitFor(() -> prefs().getBoolean("PERMISSION_no-ads", false));
        assertTrue(acknowledged[0]);
        String profile = api("GET", "user/", "", PlaygroundUtils.getToken(prefs())).getResult();
        // The server profile must hold the no-ads permission and a purchase token from the stub,
        // which prefixes its tokens with standin-purchase-.
        assertTrue(profile, profile.contains("\"name\":\"no-ads\",\"type\":0") && profile.contains("standin-purchase-"));

        // The success dialog's positive button starts a fresh activity; that intent is reopened as
        // the restarted app.
        bought.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        openSettings(restart);
        assertEquals(context().getString(R.string.pro_member_thanks), pref("pro_upgrade").getSummary().toString());
        assertTrue(pref("manage_key").isVisible());
        // The stub AdView shows "Ad" once loaded, so an empty ad layout means no banner was loaded
        // for the pro user.
        assertEquals("", texts(activity.findViewById(R.id.adView_main_layout)));

        // Signed out, Go Pro asks to sign in; back in, the holder's thanks and Manage subscription show
        click("account_key");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(pref("manage_key").isVisible());
        click("pro_upgrade");
        signInFromSettings("ed@example.com");
        assertEquals(context().getString(R.string.pro_member_thanks), pref("pro_upgrade").getSummary().toString());
        assertTrue(pref("manage_key").isVisible());
    }
}
