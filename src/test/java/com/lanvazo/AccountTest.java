/*
 * Robolectric tests that drive the real screens against a test server through Harness helpers.
 * Each test signs in, seeds server data with api() or sendHttpsRequest, opens an activity, and
 * then polls with waitFor until background tasks have updated views or preferences. Assertions
 * check the shown texts, the intents that were started, the dialog texts and the stored
 * preferences. Withdrawing the stored token makes the server answer 401, which drives the
 * refresh-and-retry path of every signed-in caller. With no account left on the device, the test
 * sees the second 401 reach the user.
 */
package com.lanvazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RatingBar;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.gson.Gson;
import com.lanvazo.activities.DetailsActivity;
import com.lanvazo.activities.MainActivity;
import com.lanvazo.activities.UserLoginActivity;
import com.lanvazo.activities.WebViewActivity;
import com.lanvazo.tasks.ApiClient;
import com.lanvazo.tasks.UserRequest;
import com.lanvazo.tasks.VisitRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import exceptions.BadRequestException;
import exceptions.ForbiddenException;
import exceptions.UnauthorizedException;

/** Favorites, visits, sign-in, expired sign-in and problems (jobs 6, 7, 8, 22, 23) and their rules. */
public class AccountTest extends Harness {
    private static final String EMAIL = "ann@example.com";
    /**
     * One URL serves both uses: a POST with "playground_id=N" adds a favorite, and an empty body
     * lists them.
     */
    private static final String FAVORITE = PlaygroundConstants.API_URL + "favorite/?";

    private static String token() {
        // Reads the key that saveToken writes, so after a refresh this returns the new token.
        return PlaygroundUtils.getToken(prefs());
    }

    /** Withdraws the stored sign-in token, so the server answers 401 to it. */
    private static void expireToken() throws Exception {
        // Must be repeated after each refresh, because the refresh stores a new, valid token.
        GoogleAuthUtil.clearToken(context(), token());
    }

    private static void visit(int id, String name, double rating, String text) throws IOException {
        Review review = new Review();
        review.playground_id = id;
        review.playground_name = name;
        review.rating = rating;
        review.review = text;
        // The path keeps ApiClient's :user_id placeholder, which apiClientMapsStatusCodes shows
        // being replaced by the session's user id.
        api("POST", "user/:user_id/visit/", review.toJson(), token());
    }

    private static MainActivity openMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The main screen once its start-up calls (profile, visits) have answered: the user gets a badge and a visit to show it. */
    private static MainActivity openMainSettled() throws IOException {
        api("POST", "user/:user_id/attribute", UserAttribute.getAttribute("helper").toJson(), token());
        visit(1, "Maple Street Park", 5, "Fun");
        MainActivity main = openMain();
        // Waits for both start-up effects, so later steps don't race the start-up requests.
        waitFor(() -> prefs().getBoolean("BADGE_helper", false) && !main.viewModel.getAddedIds().isEmpty());
        return main;
    }

    private static void show(MainActivity main, int destination) {
        Navigation.findNavController(main, R.id.main_fragment_container_view).navigate(destination);
        idle();
    }

    /** The list once it holds count cards, laid out. */
    private static RecyclerView cards(MainActivity main, int id, int count) {
        RecyclerView list = main.findViewById(id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        // RecyclerView only creates its child views when it is laid out, so a fixed 1000x1000
        // measure and layout lets getChildAt return cards.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    /** Clicks sign-in and picks the account in the platform's chooser. */
    private static void choose(UserLoginActivity login, String email) {
        login.findViewById(R.id.sign_in_button).performClick();
        Intent chooser = shadowOf(login).getNextStartedActivityForResult().intent;
        // The sign-in button starts an account chooser for a result. The test answers it with the
        // chosen name, as the chooser would.
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
    }

    // Favorites
    @Test
    public void favoritesOpenShareAndRemove() {
        signIn(EMAIL);
        MainActivity main = openMain();
        main.sendHttpsRequest(FAVORITE, "playground_id=1", false);
        main.sendHttpsRequest(FAVORITE, "playground_id=2", false);
        main.findViewById(R.id.favorites).performClick();
        idle();
        RecyclerView list = cards(main, R.id.favorites_view, 2);
        // texts joins each shown text with a newline, giving one line per card here.
        assertEquals("Maple Street Park\nCreekside Playground\n", texts(list));
        View card = list.getChildAt(0);

        card.findViewById(R.id.favorite_playground_name).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getIntExtra("playground_id", 0));

        card.findViewById(R.id.share_favorite).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the name, a newline, then the playground page link ending with its
        // name and id.
        assertEquals("Maple Street Park\nhttps://www.lanvazo.com/playground/index.html?pg=maple-street-park-1",
                share.getStringExtra(Intent.EXTRA_TEXT));

        card.findViewById(R.id.remove_favorite).performClick();
        // Removing a favorite reloads the list, so it shrinks to the remaining card.
        RecyclerView left = cards(main, R.id.favorites_view, 1);
        assertEquals("Creekside Playground\n", texts(left));
        left.getChildAt(0).findViewById(R.id.remove_favorite).performClick();
        waitFor(() -> main.findViewById(R.id.no_favorites).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter() == null ? 0 : list.getAdapter().getItemCount());
    }

    // Visits
    @Test
    public void visitsShowPlaygroundDateRatingAndReview() throws Exception {
        signIn(EMAIL);
        visit(3, "Hilltop Commons", 4, "Big slide");
        MainActivity main = openMain();
        main.findViewById(R.id.main_visits_button).performClick();
        idle();
        View card = cards(main, R.id.visits_log, 1).getChildAt(0);
        // The visit was created just now, so its date is today in the device's long date format.
        String date = DateFormat.getLongDateFormat(main).format(new Date());
        assertEquals("Hilltop Commons\n" + date + "\nBig slide\n", texts(card));
        assertEquals(4f, ((RatingBar) card.findViewById(R.id.visit_rating)).getRating(), 0f);
        assertEquals(View.GONE, main.findViewById(R.id.no_visits).getVisibility());

        card.performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(3, details.getIntExtra("playground_id", 0));

        // The server's created time is UTC, whatever the device's zone
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
        try {
            Review late = new Review();
            late.created = "2024-05-05T02:00:00.000Z";
            // 2024-05-05 02:00 UTC is 1714874400000 ms. Denver is UTC-6 in May, so reading the
            // time as local would shift it by six hours, to the next day. The zone is restored
            // afterwards so that other tests keep theirs.
            assertEquals(1714874400000L, late.getDate().getTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // Favorites and visits: none
    @Test
    public void noFavoritesOrVisitsShowTheEmptyText() {
        signIn(EMAIL);
        MainActivity main = openMain();
        show(main, R.id.favoritesFragment);
        // Signed in with nothing stored, each screen shows its empty text.
        waitFor(() -> main.findViewById(R.id.no_favorites).getVisibility() == View.VISIBLE);
        show(main, R.id.visitFragment);
        waitFor(() -> main.findViewById(R.id.no_visits).getVisibility() == View.VISIBLE);
    }

    // Favorites and visits: signed out
    @Test
    public void signedOutFavoritesAndVisitsShowTheLoginSheet() {
        MainActivity main = openMain();
        show(main, R.id.favoritesFragment);
        // Signed out, the favorites screen shows the login sheet instead of a list.
        assertEquals("Add to favorites\nSign in\n", dialogTexts());
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.go_to_login).performClick();
        assertEquals(UserLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(sheet.isShowing());
        show(main, R.id.visitFragment);
        assertEquals("Sign in to record your visits.\nSign in\n", dialogTexts());
    }

    // Sign in
    @Test
    public void signInCommitsPermissionsRefreshesFavoritesAndReturnsOk() throws Exception {
        signIn(EMAIL);
        // Waits for the favorites stored at sign-in, so that earlier refresh cannot be the one
        // that picks up favorite 2.
        waitFor(() -> prefs().contains("user_favorites"));
        api("POST", "user/:user_id/attribute", UserAttribute.getAttribute("external-link").toJson(), token());
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        // Adds favorite 2 only on the server. Only the refresh after choosing an account can bring
        // it into preferences.
        login.sendHttpsRequest(FAVORITE, "playground_id=2", false);

        login.findViewById(R.id.why_sign_in_text).performClick();
        Intent why = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), why.getComponent().getClassName());
        assertEquals("https://www.appsite.example/faq.html#why-sign-in", why.getStringExtra("url"));

        choose(login, EMAIL);
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Signed in as " + EMAIL, ShadowToast.getTextOfLatestToast());
        assertEquals(EMAIL, prefs().getString("user", ""));
        assertEquals(1, prefs().getInt("PGB_USER_ID", 0));
        // The attribute granted on the server at the start of this test is committed as a
        // PERMISSION_ preference.
        assertTrue(prefs().getBoolean("PERMISSION_external-link", false));
        waitFor(() -> prefs().getString("user_favorites", "").contains("Creekside Playground"));
    }

    // Sign in: problem and offline
    @Test
    public void signInProblemClearsTheEmailAndOfflineOffersRetry() {
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        choose(login, "nobody@example.com");
        waitFor(() -> dialogTexts().contains("The server reported a problem: BadUsername"));
        // A rejected account leaves the email empty, so isLoggedIn is false and the screen stays
        // open.
        assertEquals("", prefs().getString("user", null));
        assertFalse(login.isFinishing());

        shadowOf(AccountManager.get(context())).addAccount(new Account(EMAIL, "com.google"));
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, isNetworkAvailable is false, so choosing an account shows the
        // network dialog instead of signing in. Restoring the network and pressing the positive
        // button retries the sign-in.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        choose(login, EMAIL);
        assertTrue(dialogTexts().startsWith("No network connection\n"));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /** Play services out of date: a token request asks for its update. */
    @Implements(GoogleAuthUtil.class)
    public static class OutdatedPlayServices {
        @Implementation
        protected static String getToken(Context context, Account account, String scope) throws GoogleAuthException {
            // The dialog text below contains the status code thrown here, 2.
            throw new GooglePlayServicesAvailabilityException(2, "update", new Intent());
        }
    }

    // Sign in: Play services needing an update offers its recovery dialog
    @Test
    @Config(shadows = OutdatedPlayServices.class, instrumentedPackages = "com.google.android.gms.auth")
    public void signInOffersPlayServicesUpdate() {
        shadowOf(AccountManager.get(context())).addAccount(new Account(EMAIL, "com.google"));
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        choose(login, EMAIL);
        waitFor(() -> dialogTexts().contains("Google Play services error 2"));
        assertFalse(login.isFinishing());
    }

    // Expired sign-in
    @Test
    public void expiredSignInIsRenewedOnceThenShown() throws Exception {
        signIn(EMAIL);
        MainActivity main = openMainSettled();
        main.sendHttpsRequest(FAVORITE, "playground_id=1", false);
        String old = token();
        expireToken();
        show(main, R.id.favoritesFragment);
        RecyclerView list = cards(main, R.id.favorites_view, 1);
        assertEquals("Maple Street Park\n", texts(list));
        // The list loaded after one refresh and retry, so the stored token changed.
        assertNotEquals(old, token());
        expireToken();
        // The removal meets a withdrawn token too and goes through its own retry.
        list.getChildAt(0).findViewById(R.id.remove_favorite).performClick();
        waitFor(() -> main.findViewById(R.id.no_favorites).getVisibility() == View.VISIBLE);
        expireToken();
        show(main, R.id.visitFragment);
        cards(main, R.id.visits_log, 1);

        // With no account, refreshToken cannot get a new token, so the retried call gets 401 as
        // well.
        shadowOf(AccountManager.get(context())).removeAllAccounts();
        expireToken();
        // Leaving and reopening favorites makes it load again, this time failing with the server's
        // message.
        show(main, R.id.mainFragment);
        show(main, R.id.favoritesFragment);
        waitFor(() -> dialogTexts().contains("The server reported a problem: Invalid or expired token"));
    }

    // Favorites, visits and expired sign-in: the user leaves while the retry, held by the server, is failing
    @Test
    public void leavingDuringAFailingRetry() throws Exception {
        signIn(EMAIL);
        MainActivity main = openMainSettled();
        shadowOf(AccountManager.get(context())).removeAllAccounts();
        expireToken();
        for (int screen : new int[]{R.id.favoritesFragment, R.id.visitFragment}) {
            // While the test holds SERVER, the retry's answer is held back. The screen is
            // therefore popped before the failing retry returns, and the sleep afterwards lets it
            // fail.
            synchronized (SERVER) {
                show(main, screen);
                SERVER.wait(500); // the server answers the first call (401) meanwhile
                idle(); // the retry starts, and waits for the server
                Navigation.findNavController(main, R.id.main_fragment_container_view).popBackStack();
                idle();
            }
            Thread.sleep(300);
            idle();
        }
        // A retry that fails after its screen has been left shows no problem dialog.
        assertFalse(dialogTexts().contains("problem"));
    }

    // Rule: a 401 refreshes the token and retries once, in each signed-in caller
    @Test
    public void each401CallerRefreshesAndRetriesOnce() throws Exception {
        signIn(EMAIL);
        MainActivity main = openMainSettled();
        // Removing the badge first means its return proves that getUser fetched again after the
        // 401.
        prefs().edit().remove("BADGE_helper").commit();
        expireToken();
        UserRequest.getUser(main, main.viewModel, false, prefs().edit());
        waitFor(() -> prefs().getBoolean("BADGE_helper", false));

        // Cleared for the same reason: only the retried fetch can bring visit 1 back.
        main.viewModel.clearAddedIds();
        expireToken();
        VisitRequest.getVisits(main, main.viewModel, false);
        waitFor(() -> main.viewModel.getAddedIds().contains(1));

        expireToken();
        UserRequest.createAttribute(main, main.viewModel, false, prefs().edit(), UserAttribute.getAttribute("no-ads"));
        waitFor(() -> prefs().getBoolean("PERMISSION_no-ads", false));

        expireToken();
        // 201 means the retried POST with the new token added the favorite.
        assertEquals(201, main.sendHttpsRequest(FAVORITE, "playground_id=1", false).getServerResponseCode());

        // No new token can be had: the second 401 is the answer
        shadowOf(AccountManager.get(context())).removeAllAccounts();
        expireToken();
        // Both calls are answered 401, and the second one is returned to the caller.
        assertEquals(401, main.sendHttpsRequest(FAVORITE, "", false).getServerResponseCode());
        List<Boolean> deleted = new ArrayList<>();
        UserRequest.deleteAccount(main, false, deleted::add);
        waitFor(() -> deleted.size() == 1);
        // deleteAccount reports false when the refresh fails and true once the account is back.
        assertFalse(deleted.get(0));

        shadowOf(AccountManager.get(context())).addAccount(new Account(EMAIL, "com.google"));
        UserRequest.deleteAccount(main, false, deleted::add);
        waitFor(() -> deleted.size() == 2);
        assertTrue(deleted.get(1));
    }

    // Rule: ApiClient's status codes, the bearer token and the user id
    @Test
    public void apiClientMapsStatusCodes() throws Exception {
        List<String> calls = new ArrayList<>();
        // Port 0 binds any free port. The handler answers with the status code named by the last
        // path segment and a {"message":"m<code>"} body. A 204, or any request with a query
        // string, gets no body (length -1).
        HttpServer local = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        local.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            calls.add(path + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            int code = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
            byte[] body = ("{\"message\":\"m" + code + "\"}").getBytes(StandardCharsets.UTF_8);
            boolean empty = code == 204 || exchange.getRequestURI().getQuery() != null;
            exchange.sendResponseHeaders(code, empty ? -1 : body.length);
            if (!empty) exchange.getResponseBody().write(body);
            exchange.close();
        });
        local.start();
        try {
            UserSession session = new UserSession();
            session.UserId = "5";
            session.Token = "t5";
            String base = "http://127.0.0.1:" + local.getAddress().getPort() + "/user/:user_id/";
            StringBuilder results = new StringBuilder();
            for (int code : new int[]{200, 201, 204, 400, 450, 401, 403, 422, 500, 404, 418}) {
                ApiResult result = new ApiClient(session).request("GET", base + code, "", true, null);
                Exception e = result.getError();
                results.append(e == null ? result.getResult() : e.getClass().getSimpleName() + " " + e.getMessage())
                        .append(" ").append(result.getServerResponseCode()).append('\n');
            }
            // For example, 200 and 201 give the body and the code, and 204 gives an empty body.
            // Each error gives its exception with the body's message and code 0, except 401, which
            // keeps its code. 404 and 418 are unrecognized.
            assertEquals("{\"message\":\"m200\"} 200\n{\"message\":\"m201\"} 201\n 204\n"
                    + "BadRequestException m400 0\nBadRequestException m450 0\nUnauthorizedException m401 401\n"
                    + "ForbiddenException m403 0\nUnprocessableEntityException m422 0\nUnprocessableEntityException m500 0\n"
                    + "UnexpectedResponseException Unrecognized server response code 0\n"
                    + "UnexpectedResponseException Unrecognized server response code 0\n", results.toString());
            // The token goes out as "Bearer t5", and :user_id becomes 5.
            assertEquals("/user/5/200 Bearer t5", calls.get(0));

            session.Token = "";
            new ApiClient(session).request("GET", base + 200, "", true, null);
            // An empty token sends no Authorization header at all.
            assertEquals("/user/5/200 null", calls.get(calls.size() - 1));
            session.UserId = "0";
            Exception e = new ApiClient(session).request("GET", base + 200, "", true, null).getError();
            assertTrue(e instanceof BadRequestException);
            assertEquals("login_again", e.getMessage());
            // User id "0" fails with login_again before any request is made, so only one call is
            // added to the first 11.
            assertEquals(12, calls.size());

            // An error status with an empty body: its exception, with no message
            session.UserId = "5";
            // "?empty" makes the handler send no body. The exception type and the 401 still come
            // through.
            ApiResult bare = new ApiClient(session).request("GET", base + "401?empty", "", true, null);
            assertTrue(bare.getError() instanceof UnauthorizedException);
            assertEquals(401, bare.getServerResponseCode());
        } finally {
            local.stop(0);
        }
    }

    // Problems: PlaygroundUtils.systemProblem's messages
    @Test
    public void systemProblemNamesNetworkAndExpiredSignIn() {
        UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        PlaygroundUtils.systemProblem(activity, new ConnectException("Connection refused"));
        assertEquals("Network problem\nThe server could not be reached: Connection refused\nOK\n", dialogTexts());
        PlaygroundUtils.systemProblem(activity, new BadRequestException("login_again"));
        // A ConnectException gives the network title, login_again gives the expired sign-in text,
        // and any other error shows the server's message.
        assertEquals("Something went wrong\nYour sign-in has expired. Please sign in again.\nOK\n", dialogTexts());
        PlaygroundUtils.systemProblem(activity, new ForbiddenException("Invalid API key"));
        assertEquals("Something went wrong\nThe server reported a problem: Invalid API key\nOK\n", dialogTexts());
        Dialog last = ShadowDialog.getLatestDialog();
        activity.finish();
        PlaygroundUtils.systemProblem(activity, new IOException("gone"));
        // Once the activity is finishing, no new dialog is shown.
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    // Rule: what UserProfile.commitUser and UserSession.commitPermissions commit and remove
    @Test
    public void profileAndSessionCommitTheirGrants() {
        SharedPreferences prefs = prefs();
        // Seeds a permission and a badge, to see which ones commitUser replaces.
        prefs.edit().putBoolean("PERMISSION_no-ads", true).putBoolean("BADGE_old", true).commit();
        Gson gson = new Gson();
        // Type 0 is committed as a PERMISSION_ key and type 1 as a BADGE_ key, as the checks below
        // show.
        UserProfile profile = gson.fromJson("{\"user_id\":\"3\",\"attributes\":[{\"name\":\"external-link\",\"type\":0},"
                + "{\"name\":\"helper\",\"type\":1}]}", UserProfile.class);
        assertTrue(profile.commitUser(prefs.edit()));
        assertEquals(3, prefs.getInt("PGB_USER_ID", 0));
        assertTrue(prefs.getBoolean("PERMISSION_external-link", false));
        assertTrue(prefs.getBoolean("BADGE_helper", false));
        assertFalse(prefs.contains("PERMISSION_no-ads"));
        // Permissions missing from the profile are removed, while earlier badges stay.
        assertTrue(prefs.getBoolean("BADGE_old", false));
        gson.fromJson("{\"user_id\":\"3\",\"attributes\":[{\"name\":\"no-ads\",\"type\":0}]}", UserProfile.class).commitUser(prefs.edit());
        assertTrue(prefs.getBoolean("PERMISSION_no-ads", false));
        // A later profile without external-link removes that permission.
        assertFalse(prefs.getBoolean("PERMISSION_external-link", false));

        prefs.edit().clear().putBoolean("PERMISSION_external-link", true).commit();
        // Privileges of type "PERMISSION" are committed, and other stored permissions are dropped.
        UserSession session = gson.fromJson("{\"UserId\":\"4\",\"Privileges\":[{\"Name\":\"no-ads\",\"Type\":\"PERMISSION\"}]}", UserSession.class);
        session.commitPermissions(prefs.edit());
        assertEquals(4, prefs.getInt("PGB_USER_ID", 0));
        assertTrue(prefs.getBoolean("PERMISSION_no-ads", false));
        assertFalse(prefs.getBoolean("PERMISSION_external-link", false));
    }
}
