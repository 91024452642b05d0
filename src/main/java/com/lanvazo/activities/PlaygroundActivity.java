package com.lanvazo.activities;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvazo.ApiResponse;
import com.lanvazo.ApiResult;
import com.lanvazo.MessageResponse;
import com.lanvazo.Playground2;
import com.lanvazo.PlaygroundConstants;
import com.lanvazo.PlaygroundUtils;
import com.lanvazo.R;
import com.lanvazo.UserProfile;
import com.lanvazo.UserSession;

import exceptions.BadRequestException;
import exceptions.ForbiddenException;
import exceptions.UnauthorizedException;
import exceptions.UnexpectedResponseException;
import exceptions.UnprocessableEntityException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Base of every screen: the default preferences, the signed-in user and token, the favorites kept
 * in preferences, calls to the older API, ads and the Google Maps intents.
 */
public class PlaygroundActivity extends AppCompatActivity {

    // The scope UserLoginActivity asks a token for.
    private static final String TOKEN_SCOPE = "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
    private static final String MAPS_PACKAGE = "com.google.android.apps.maps";

    protected SharedPreferences prefs;
    protected SharedPreferences.Editor editor;

    /**
     * Reloads the stored favorites from the server; a 204 means there are none.
     */
    public class RefreshFavoritesListTask extends AsyncTask<Void, Void, ApiResult> {

        protected ApiResult doInBackground(Void... args) {
            return sendHttpsRequest(PlaygroundConstants.API_URL + "favorite/?", "", false);
        }

        protected void onPostExecute(ApiResult result) {
            if (result.getError() != null) {
                PlaygroundUtils.systemProblem(PlaygroundActivity.this, result.getError());
            } else if (result.getServerResponseCode() == 204) {
                saveFavorites(new ArrayList<Playground2>());
            } else if (result.getServerResponseCode() == 200) {
                ApiResponse<ArrayList<Playground2>> response = new Gson().fromJson(result.getResult(),
                        new TypeToken<ApiResponse<ArrayList<Playground2>>>() {}.getType());
                ArrayList<Playground2> favorites = response.getData();
                Collections.sort(favorites);
                saveFavorites(favorites);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so fragments restored there already find them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        super.onCreate(savedInstanceState);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Callers add their own buttons before showing it.
     */
    public AlertDialog.Builder createNetworkUnavailableDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.network_unavailable_title))
                .setMessage(getResources().getString(R.string.network_unavailable_message));
    }

    public boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            Dialog dialog = apiAvailability.getErrorDialog(this, resultCode, PlaygroundUtils.CONNECTION_FAILURE_RESOLUTION_REQUEST);
            if (dialog != null) {
                dialog.show();
            }
            return false;
        }
        return true;
    }

    // Signed in means an email is stored under "user", as SettingsFragment reads it.
    public boolean isLoggedIn() {
        return !getUserEmail().isEmpty();
    }

    public String getUserEmail() {
        return prefs.getString("user", "");
    }

    public void saveUserEmail(String email) {
        editor.putString("user", email);
        editor.commit();
    }

    public String getToken() {
        return PlaygroundUtils.getToken(prefs);
    }

    // Stored where PlaygroundUtils.getToken reads it and SettingsFragment.signOut clears it.
    public void saveToken(String token) {
        editor.putString(PlaygroundUtils.EMPTY_STRING, token);
        editor.commit();
    }

    public UserSession getUserInfo() {
        UserSession session = new UserSession();
        session.UserId = String.valueOf(prefs.getInt("PGB_USER_ID", 0));
        session.Token = getToken();
        return session;
    }

    /**
     * Drops the sign-in token and gets a new one for the same account. Runs on a background
     * thread. When no new token can be had the stored one stays empty, so the retried call fails
     * with the server's 401.
     */
    public void refreshToken() {
        try {
            GoogleAuthUtil.clearToken(this, getToken());
            saveToken("");
            Account account = new Account(getUserEmail(), "com.google");
            saveToken(GoogleAuthUtil.getToken(this, account, TOKEN_SCOPE));
        } catch (IOException | GoogleAuthException e) {
            Log.e(getClass().getName(), "Token refresh failed: " + e);
        }
    }

    public ArrayList<Playground2> getFavorites() {
        ArrayList<Playground2> favorites = new Gson().fromJson(prefs.getString("user_favorites", ""),
                new TypeToken<ArrayList<Playground2>>() {}.getType());
        return favorites != null ? favorites : new ArrayList<Playground2>();
    }

    public void saveFavorites(ArrayList<Playground2> favorites) {
        editor.putString("user_favorites", new Gson().toJson(favorites));
        editor.commit();
    }

    /**
     * A public read of the older API: GET url + query with the day's key. The connection argument
     * is replaced by a new one, disconnected before returning.
     */
    public ApiResult sendRequest(String url, String query, HttpURLConnection connection) throws IOException {
        connection = (HttpURLConnection) new URL(url + query).openConnection();
        try {
            connection.setRequestProperty("key", PlaygroundUtils.getSHA256Hash());
            return readResult(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A signed-in POST of form-encoded data to the older API, with the key and TOKEN headers
     * MultipartUploader sends. A first 401 refreshes the token and retries once; retry is true on
     * that second call, whose 401 is returned.
     */
    public ApiResult sendHttpsRequest(String url, String data, boolean retry) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("key", PlaygroundUtils.getSHA256Hash());
            connection.setRequestProperty("TOKEN", getToken());
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            out.write(data);
            out.close();
            ApiResult result = readResult(connection);
            if (result.getServerResponseCode() == 401 && !retry) {
                refreshToken();
                return sendHttpsRequest(url, data, true);
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return new ApiResult(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the reply as ApiClient does: 200, 201 and 204 give the body and code; an error code
     * gives the exception ApiClient raises for it, with the message of the body.
     */
    private static ApiResult readResult(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        StringBuilder body = new StringBuilder();
        if (stream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
        }
        String response = body.toString();
        if (code == 200 || code == 201 || code == 204) {
            return new ApiResult(response, code);
        } else if (code == 400 || code == 450) {
            return new ApiResult(new BadRequestException(message(response)), code);
        } else if (code == 401) {
            return new ApiResult(new UnauthorizedException(message(response)), code);
        } else if (code == 403) {
            return new ApiResult(new ForbiddenException(message(response)), code);
        } else if (code == 422 || code == 500) {
            return new ApiResult(new UnprocessableEntityException(message(response)), code);
        }
        return new ApiResult(new UnexpectedResponseException("Unrecognized server response code"), code);
    }

    private static String message(String response) {
        return new Gson().fromJson(response, MessageResponse.class).message;
    }

    public void showAdInRelativeLayout(RelativeLayout layout) {
        showAd(layout);
    }

    public void showAdInLinearLayout(LinearLayout layout) {
        showAd(layout);
    }

    /**
     * A no-ads holder gets the holder hidden; anyone else one banner, replacing an earlier one
     * (MainActivity calls this on every resume).
     */
    private void showAd(ViewGroup layout) {
        layout.removeAllViews();
        if (new UserProfile().hasAttribute(prefs, "PERMISSION_no-ads")) {
            layout.setVisibility(View.GONE);
            return;
        }
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        layout.addView(adView);
        layout.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Directions to the playground's coordinates in the Google Maps app, as MapFragment opens them.
     * The address shown beside the playground is not needed for that.
     */
    public void openDirections(Playground2 playground, String address) {
        openInMapsApp(Uri.parse("https://maps.google.com/maps?f=d&daddr=" + playground.Latitude + "," + playground.Longitude),
                R.string.toast_get_directions_problem);
    }

    public void shareLocation(Playground2 playground) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, playground.getName());
        sendIntent.putExtra(Intent.EXTRA_TEXT, playground.getShareText());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, null));
    }

    public void openStreetView(Playground2 playground) {
        openInMapsApp(Uri.parse("google.streetview:cbll=" + playground.Latitude + "," + playground.Longitude),
                R.string.toast_get_google_map_problem);
    }

    public void openInMaps(Playground2 playground) {
        openInMapsApp(Uri.parse(PlaygroundConstants.getOpenGoogleMapURL(playground)), R.string.toast_get_google_map_problem);
    }

    // Starts the Google Maps app on the uri, or toasts the given problem when it is missing.
    private void openInMapsApp(Uri uri, int problemResId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setComponent(new ComponentName(MAPS_PACKAGE, "com.google.android.maps.MapsActivity"));
        if (canHandleIntent(intent)) {
            startActivity(intent);
        } else {
            Toast.makeText(this, getResources().getString(problemResId), Toast.LENGTH_LONG).show();
        }
    }

    public boolean canHandleIntent(Intent intent) {
        return PlaygroundUtils.isCallable(this, intent);
    }

    // Request code 2 is DetailsActivity's login before adding a favorite.
    public void requireLoginForFavorites() {
        startActivityForResult(new Intent(this, UserLoginActivity.class), 2);
    }

    // Request code 0 is AddOrUpdatePlaygroundActivity's login before adding.
    public void requireLoginForAdd() {
        startActivityForResult(new Intent(this, UserLoginActivity.class), 0);
    }
}
