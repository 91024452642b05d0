/*
 * Builds the settings screen from the preferences XML and wires each entry to an action, with the
 * default SharedPreferences as the shared state: the "user" string decides whether someone is
 * signed in, and the "PERMISSION_no-ads" flag decides what the upgrade and subscription entries
 * show. onCreatePreferences loads the XML, then prefs, then runs the setup methods, which all read
 * prefs and so depend on that order. Sign-in goes through an activity-result launcher whose OK
 * result refreshes the account entry and re-runs the upgrade and subscription setups. Signing out,
 * chosen or after a successful account deletion, clears the stored account values and the view
 * model's ids and restores the signed-out entries.
 */
package com.lanvazo.ui.main;

import app.playground.ui.PlaygroundViewModel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingFlowParams;
import com.lanvazo.R;
import com.lanvazo.activities.MainActivity;
import com.lanvazo.activities.UserLoginActivity;
import com.lanvazo.activities.WebViewActivity;
import com.lanvazo.tasks.UserRequest;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * These are fields because click listeners and signOut change them after setup has returned.
     */
    Preference accountPreference;
    Preference proUpgradePreference;
    Preference deleteAccountPreference;
    /**
     * Assigned in onCreatePreferences before any setup method runs; every reader in this class
     * relies on that.
     */
    SharedPreferences prefs;
    /**
     * Registered in setupAccountPreference; launchLogin and the delete-account dialog launch it
     * too, so they depend on that setup having run.
     */
    private ActivityResultLauncher<Intent> signInLauncher;
    private PlaygroundViewModel viewModel;

    /**
     * Returns the stored user name, or the empty default when none is stored; signOut writes the
     * empty string back.
     */
    private String getUser() {
        return prefs.getString("user", "");
    }

    /**
     * Signed in means a non-empty stored user, so a missing key and a cleared one both count as
     * signed out.
     */
    private boolean isSignedIn() {
        return !this.getUser().isEmpty();
    }

    /**
     * Returns true so the click counts as handled; pref is not read, and the signature matches the
     * click lambda in setupProUpgrade.
     */
    private static boolean startPurchase(MainActivity mainActivity, BillingFlowParams billingParams, Preference pref) {
        mainActivity.launchBillingFlow(billingParams);
        return true;
    }

    /**
     * Used as the upgrade click action while signed out; a successful login comes back through the
     * signInLauncher callback, which re-runs setupProUpgrade so the click switches to the purchase
     * flow.
     */
    private boolean launchLogin(Preference pref) {
        Intent intent = new Intent(getContext(), UserLoginActivity.class);
        signInLauncher.launch(intent);
        return true;
    }

    /**
     * Registers the login launcher, sets title and summary from the stored user, and makes a click
     * either confirm sign-out or start login.
     */
    private void setupAccountPreference() {
        accountPreference = findPreference("account_key");
        signInLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only an OK result updates the screen; the summary reads the user back from
                    // prefs, so it shows whatever the login activity stored.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        accountPreference.setTitle("Sign Out");
                        accountPreference.setSummary("Signed in as " + getUser());
                        // Re-running these setups swaps the upgrade click from login to purchase
                        // and shows the subscription entry if the no-ads flag is now set.
                        setupProUpgrade();
                        setupManageSubscription();
                    }
                }
            });
        // The signed-out branch leaves the summary untouched.
        if (!isSignedIn()) {
            accountPreference.setTitle("Sign In");
        } else {
            accountPreference.setSummary("Signed in as " + getUser());
            accountPreference.setTitle("Sign Out");
        }
        accountPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The same entry serves sign-in and sign-out, decided per click from the current
                // prefs rather than from its title.
                if (isSignedIn()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Sign Out")
                            .setMessage("Do you wish to sign out of account " + getUser() + "?")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // false marks a plain sign-out, so the toast leaves out the
                                    // account-deleted text.
                                    signOut(false);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .show();

                } else {
                    Intent intent = new Intent(getContext(), UserLoginActivity.class);
                    signInLauncher.launch(intent);
                }

                return true;
            }
        });

    }

    /**
     * Deletion needs a signed-in user; otherwise the dialog offers the same login launcher.
     */
    private void setupDeleteAccountPreference() {
        deleteAccountPreference = findPreference("delete_account_key");
        deleteAccountPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (isSignedIn()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Delete My Account")
                            .setMessage("Please confirm that you wish to delete the Swingset account for " + getUser() + "?")
                            .setPositiveButton("Yes, Delete my account", (dialog, which) -> {
                                // The delete request reports a success flag through a callback,
                                // handled by onDeleteResult; the cast requires the host activity
                                // to be MainActivity.
                                UserRequest.deleteAccount((MainActivity) getActivity(), false, success -> {
                                    onDeleteResult(success);
                                });
                            })
                            .setNegativeButton("Cancel", (dialog, which) -> {
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Delete My Account")
                            .setMessage("In order to delete your account, you first need to sign in.")
                            .setPositiveButton("Sign In", (dialog, which) -> {
                                Intent intent = new Intent(getContext(), UserLoginActivity.class);
                                signInLauncher.launch(intent);
                            })
                            .setNegativeButton("Cancel", (dialog, which) -> {
                            })
                            .show();
                }
                return true;
            }

            // Success runs signOut(true), which clears local account state and adds the deleted
            // text to the toast; failure leaves the user signed in and only shows a toast.
            private void onDeleteResult(boolean success) {
                if (success) {
                   signOut(success);
                } else {
                    // Delete problem. Show a toast.
                    Toast.makeText(getContext(), R.string.delete_my_account_problem, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * A key absent from the XML is skipped without error.
     */
    private void setupWebLink(String key, String url) {

        Preference pref = findPreference(key);
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Links open in the in-app web view, which receives the address in the "url"
                    // extra.
                    Intent intent = new Intent(getContext(), WebViewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                }

            });
        }
    }

    /**
     * Three cases: with the no-ads flag set the summary thanks the member, signed in attaches a
     * purchase click, signed out attaches a login click; the flag is checked before sign-in state.
     */
    private void setupProUpgrade() {
        proUpgradePreference = findPreference("pro_upgrade");
        if (prefs.getBoolean("PERMISSION_no-ads", false)) {
            proUpgradePreference.setSummary(R.string.pro_member_thanks);
        } else if (isSignedIn()) {
            MainActivity mainActivity = (MainActivity) getActivity();
            try {
                // Billing params are built once here for the given product and plan ids and
                // captured by the click lambda; if building throws, no purchase listener is
                // attached in this call.
                BillingFlowParams billingParams = mainActivity.buildBillingParams("unlimited_account", "annual-plan");
                proUpgradePreference.setOnPreferenceClickListener(pref -> SettingsFragment.startPurchase(mainActivity, billingParams, pref));
            } catch (Exception e) {
                new StringBuilder().append("couldn't set up purchase offer: ").append(e.getMessage());
            }
        } else {
            proUpgradePreference.setOnPreferenceClickListener(pref -> launchLogin(pref));
        }

    }

    /**
     * Opens the store page for this app's own package, first through the market scheme and, if
     * nothing handles that, through the web store page.
     */
    private void setupRateLink(String key) {

        Preference pref = findPreference(key);
        String appPackageName = getActivity().getPackageName();
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse("market://details?id=" + appPackageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                return true;
            }

        });
    }

    /**
     * Visible only when signed in with the no-ads flag; the click listener is attached in every
     * case, so it works once the entry becomes visible.
     */
    private void setupManageSubscription() {
        Preference pref = findPreference("manage_key");
        String appPackageName = getActivity().getPackageName();
        if (isSignedIn() && prefs.getBoolean("PERMISSION_no-ads", false)) {
            pref.setVisible(true);

        } else {
            pref.setVisible(false);
        }

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the store subscription page for the unlimited_account product and this
                // package.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/account/subscriptions?sku=unlimited_account&" +
                                "package=" + appPackageName)));
                return true;
            }
        });
    }

    /**
     * Shows the version name and code of the installed package; if the lookup fails, the summary
     * stays unchanged.
     */
    private void setupVersion() {
        Preference pref = findPreference("version_key");
        PackageManager manager = getActivity().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    getActivity().getPackageName(), 0);
            pref.setSummary("Version " + info.versionName + " (" + info.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * apply() writes to disk in the background but updates the in-memory prefs at once, so the
     * setupProUpgrade call below already sees a signed-out user.
     */
    private void signOut(boolean deleting) {

        prefs.edit()
                .putString("user", "")
                .putString("", "")
                .putString("user_favorites", "")
                .putBoolean("PERMISSION_external-link", false)
                .putBoolean("PERMISSION_no-ads", false)
                .apply();

        // viewModel is assigned at the end of onCreatePreferences; signOut only runs from dialog
        // clicks, after that.
        viewModel.resetIds();
        accountPreference.setTitle("Sign In");
        accountPreference.setSummary("");
        // The summary is reset here because setupProUpgrade's signed-out branch only sets a click
        // listener.
        proUpgradePreference.setSummary(R.string.go_pro);
        setupProUpgrade();
        Preference pref = findPreference("manage_key");
        pref.setVisible(false);
        String toastMessage = "";
        // With deleting true the toast reads the account-deleted text, a space, then the
        // signed-out text; otherwise only the signed-out text.
        if (deleting) {
            toastMessage += getResources().getString(R.string.account_deleted) + " ";
        }
        toastMessage += getResources().getString(R.string.signed_out);
        Toast.makeText(getContext(), toastMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be loaded before any findPreference call below, and prefs set before the
        // setups read the stored user.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        setupWebLink("faqs_key", "https://www.swingset-app.example/faq.html");
        setupWebLink("contact_us_key", "https://www.swingset-app.example/#contact");
        setupWebLink("contributors_key", "https://www.openstreetmap.org/copyright");
        setupWebLink("privacy_policy_key", "https://www.swingset-app.example/termsprivacy.html");
        setupWebLink("terms_of_use_key", "https://www.swingset-app.example/termsprivacy.html");

        setupVersion();
        setupRateLink("rate_key");
        setupManageSubscription();
        setupAccountPreference();
        setupProUpgrade();
        setupDeleteAccountPreference();
        // Obtained from the activity, so this is the same view model instance the visits screen
        // fills.
        this.viewModel = new ViewModelProvider(requireActivity()).get(PlaygroundViewModel.class);
    }
}
