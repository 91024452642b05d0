/*
 * Signs the user in with a Google account. onCreate clears the saved email and registers a
 * launcher for an account chooser. When a chosen account comes back, its name is saved and
 * GetFavoritesAndValidateAuthTokenTask runs. That task gets a token if none is saved, calls the
 * API's user endpoint, stores the session permissions, starts a favorites refresh and finishes
 * this screen with RESULT_OK. A sign-in problem the user can resolve goes through request code 6;
 * an OK result for that code runs the task again.
 */
package com.lanvazo.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanvazo.ApiResponse;
import com.lanvazo.ApiResult;
import com.lanvazo.PlaygroundConstants;
import com.lanvazo.PlaygroundUtils;
import com.lanvazo.R;
import com.lanvazo.UserSession;

import java.io.IOException;
import java.lang.reflect.Type;

public class UserLoginActivity extends PlaygroundActivity {
    
    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground runs on a worker. A
     * task that cancels itself in onPreExecute never reaches onPostExecute, because AsyncTask
     * calls onCancelled instead.
     */
    public class GetFavoritesAndValidateAuthTokenTask extends AsyncTask<Void, Void, ApiResult> {
        /**
         * Set only when the network is available; a cancelled task skips onPostExecute, so the
         * cancel call there is never reached while this is null.
         */
        ProgressDialog progressDialog;
        @Override
        protected ApiResult doInBackground(Void... userData) {
            // The "audience:server:client_id:" prefix asks GoogleAuthUtil for an ID token intended
            // for that server client.
            String scope = "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

            try {

                // A token that is already saved is reused; a new one is fetched for the saved
                // email only when the stored token is empty.
                if (getToken().equals("")) {
                    Account account = new Account(getUserEmail(), "com.google");
                    String token = GoogleAuthUtil.getToken(UserLoginActivity.this, account, scope);
                    saveToken(token);
                }
                ApiResult apiResult = sendHttpsRequest(PlaygroundConstants.API_URL + "user/", "", false);
                return apiResult;
            } catch (GooglePlayServicesAvailabilityException userRecoverableException) {
                GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                // A dialog can only be made and shown on the main thread, not on this worker.
                runOnUiThread(() -> {
                    Dialog signInDialog = apiAvailability.getErrorDialog(UserLoginActivity.this, userRecoverableException.getConnectionStatusCode(), 6);
                    signInDialog.show();
                });
            } catch (UserRecoverableAuthException userRecoverableAuthException) {
                // Opens the consent or recovery screen straight from the worker thread. Its OK
                // result arrives in onActivityResult under code 6, and this path then falls
                // through to return null.
                startActivityForResult(userRecoverableAuthException.getIntent(), 6);
            } catch (final IOException transientException) {
                // Network and authentication failures are wrapped in an ApiResult so that
                // onPostExecute can report them.
                transientException.printStackTrace();
                return new ApiResult(transientException);
            } catch (GoogleAuthException authenticationException) {
                return new ApiResult(authenticationException);
            }
            // Reached only after the two recoverable cases; the null tells onPostExecute to stop
            // silently.
            return null;
        }
        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            progressDialog.cancel();
            // no result when the user still has to resolve a sign-in problem
            if (result == null) {
                return;
            }
            if (result.getError() != null) {
                // A failed sign-in clears the saved email, so the next attempt must choose an
                // account again.
                saveUserEmail("");
                PlaygroundUtils.systemProblem(UserLoginActivity.this, result.getError());
            } else {
                GsonBuilder gsonBuilder = new GsonBuilder();
                // The TypeToken keeps the generic UserSession type, so Gson builds the correct
                // data object.
                Type apiResultType = new TypeToken<ApiResponse<UserSession>>() {}.getType();
                ApiResponse<UserSession> response = gsonBuilder.create().fromJson(result.getResult(), apiResultType);
                UserSession userSession = response.getData();
                // editor comes from the superclass; the session writes its permissions through it.
                userSession.commitPermissions(editor);
                Toast.makeText(UserLoginActivity.this, getResources().getString(R.string.signed_in_as)+getUserEmail(), Toast.LENGTH_LONG).show();
                // The favorites refresh is started, but the screen finishes without waiting for
                // it.
                new RefreshFavoritesListTask().execute();

                Intent resultIntent = new Intent();
                setResult(RESULT_OK,resultIntent);
                finish();

            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Dialog dialog;
            if (isNetworkAvailable()) {
                progressDialog = new ProgressDialog(UserLoginActivity.this);
                progressDialog.setIndeterminate(true);
                progressDialog.setTitle(getResources().getString(R.string.logging_in));
                progressDialog.setMessage(getResources().getString(R.string.please_wait));
                progressDialog.setCancelable(false);
                dialog = progressDialog;
            } else {
                // Cancelling here prevents the background work. Try again starts a fresh task
                // because this instance cannot be executed a second time.
                cancel(true);
                AlertDialog.Builder builder = createNetworkUnavailableDialog();
                builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new GetFavoritesAndValidateAuthTokenTask().execute();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alert = builder.create();
                dialog = alert;
            }
            // Whichever dialog was built, progress or retry, is shown here.
            dialog.show();
        }
    }

    private void onWhySignInClick(View v) {

        loginQuestion(v);
    }

    public void loginQuestion(View view) {
        // The FAQ page opens inside the app through WebViewActivity's "url" extra.
        Uri uri = Uri.parse("https://www.appsite.example/faq.html#why-sign-in");
        Intent intent = new Intent(UserLoginActivity.this, WebViewActivity.class);
        intent.putExtra("url", uri.toString());
        startActivity(intent);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both recovery paths use code 6: the Play Services error dialog and the
        // UserRecoverableAuthException intent.
        if(requestCode == 6 && resultCode == RESULT_OK){
            new GetFavoritesAndValidateAuthTokenTask().execute();

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        RelativeLayout adLayout = findViewById(R.id.adView_layout);
        showAdInRelativeLayout(adLayout);
        // Clearing the email on every create leaves it empty until the chooser returns an account,
        // so the task only sees an account picked on this visit.
        saveUserEmail("");
        // The launcher is registered in onCreate because registerForActivityResult must be called
        // before the activity is started.
        ActivityResultLauncher<Intent> signInLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    saveUserEmail(accountName);
                    new GetFavoritesAndValidateAuthTokenTask().execute();
                }
            }
        });

        SignInButton signInButton = findViewById(R.id.sign_in_button);
        signInButton.setStyle(SignInButton.SIZE_WIDE, SignInButton.COLOR_DARK);
        signInButton.setOnClickListener(new View.OnClickListener(){
           public void onClick(View v){
               Intent googleAccountIntent;
               // On API 23 and above the platform AccountManager chooser is used, and
               // AccountPicker on older versions. Both offer only "com.google" accounts.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                   googleAccountIntent = AccountManager.newChooseAccountIntent(null, null,
                           new String[]{"com.google"}, null, null, null, null);
               } else {
                   googleAccountIntent =  AccountPicker.newChooseAccountIntent(null, null,
                           new String[]{"com.google"}, false, null, null, null, null);
               }

               signInLauncher.launch(googleAccountIntent);
           }
        });

        Button whySignInText = findViewById(R.id.why_sign_in_text);
        whySignInText.setOnClickListener(v -> onWhySignInClick(v));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so returning true shows an empty options menu.
        return true;
    }

}
