/*
 * Hosts the app's navigation drawer, keeps a shared view model supplied with the device location,
 * and sells a subscription that removes ads. onCreate installs the splash screen, wires
 * navigation, checks location permission, shows the EULA until it is accepted, loads the user, and
 * connects the billing client, which caches product details for buildBillingParams. Location
 * starts with a one-shot last-location lookup in startLocationUpdates, whose result goes to
 * handleLocation, which then registers the activity for periodic updates. onPause removes those
 * updates and onResume starts them again, with locationUpdatesActive preventing a second
 * registration. Completed purchases reach purchasesListener, which passes each one to
 * handlePurchase to be acknowledged and recorded as a "no-ads" attribute.
 */
package com.lanvazo.activities;

import app.playground.ui.PlaygroundViewModel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanvazo.R;
import com.lanvazo.UserAttribute;
import com.lanvazo.tasks.UserRequest;
import com.lanvazo.tasks.VisitRequest;

import java.util.List;

public class MainActivity extends PlaygroundActivity implements LocationListener {
    /**
     * Created in onCreate, so handlePurchase, launchBillingFlow and the purchase listener can only
     * work after onCreate has run.
     */
    private BillingClient billingClient;
    /**
     * Stays null until the product query in onBillingSetupFinished succeeds, so findProduct and
     * buildBillingParams need that query to have finished first.
     */
    private List<ProductDetails> productDetails;
    private FusedLocationProviderClient locationClient;
    /**
     * True while the activity is registered for location updates; it keeps handleLocation from
     * registering twice and tells onPause whether there is anything to remove.
     */
    private boolean locationUpdatesActive;

    private NavController navController;
    private AppBarConfiguration appBarConfiguration;
    public DrawerLayout drawerLayout;
    public PlaygroundViewModel viewModel;

    private FirebaseAnalytics analytics;
    private ProgressDialog progressDialog;
    public Toast toast;

    /**
     * When true, a denied permission request reopens the location services dialog with forceShow
     * set, even if a provider is enabled.
     */
    boolean forceLocationDialog = false;

    /**
     * The dialog starts with a positive button that only closes it; on success a second
     * setPositiveButton call replaces both the label and the handler, so the button restarts the
     * app instead.
     */
    private PurchasesUpdatedListener purchasesListener =
            new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setCancelable(true).setPositiveButton(getResources().getString(R.string.agree), (dialog, id) -> ignore(dialog, id));

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && purchases != null) {
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                        builder.setTitle(R.string.purchase_success_title)
                                .setMessage(R.string.purchase_success_message)
                                .setPositiveButton(getResources().getString(R.string.agree), (dialog, id) -> restartApp(dialog, id));
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        builder.setTitle(R.string.purchase_canceled_title);
                        builder.setMessage(R.string.purchase_canceled_message);
                    } else {
                        builder.setTitle(R.string.purchase_issue_title).setMessage(R.string.purchase_issue_message);
                    }
                    AlertDialog alertDialog = builder.create();

                    alertDialog.show();

                }
            };

    private static void ignore(DialogInterface dialog, int id) {
    }

    /**
     * makeRestartActivityTask builds an intent that clears the task and relaunches this activity's
     * component, so every screen is recreated after a successful purchase.
     */
    private void restartApp(DialogInterface dialog, int id) {
        startActivity(Intent.makeRestartActivityTask(this.getIntent().getComponent()));
    }

    public AcknowledgePurchaseResponseListener acknowledgeListener =
            new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    int x = billingResult.getResponseCode();
                }
            };

    /**
     * Only a purchase in the PURCHASED state is acknowledged and recorded, returning true; pending
     * or other states return false and nothing is sent to the server.
     */
    public boolean handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
            }
            UserAttribute userAttribute = UserAttribute.getAttribute("no-ads");
            // The purchase token is stored as the attribute's reference, which links the
            // server-side "no-ads" record to this purchase.
            userAttribute.reference = purchase.getPurchaseToken();
            UserRequest.createAttribute(MainActivity.this, viewModel, false, editor, userAttribute);

            return true;

        }
        return false;
    }

    /**
     * The outcome of the flow does not come back here; the billing library reports it later to
     * purchasesListener.
     */
    public void launchBillingFlow(BillingFlowParams billingFlowParams) {
        BillingResult billingResult =
                billingClient.launchBillingFlow(this, billingFlowParams);
        billingResult.getResponseCode();
    }

    @Override
    @SuppressLint("MissingPermission")
    @SuppressWarnings({"unchecked"})
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen is installed before super.onCreate, as the splash screen library
        // requires.
        androidx.core.splashscreen.SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        // The maps SDK is initialised with the legacy renderer before setContentView inflates the
        // layout.
        MapsInitializer.initialize(getApplicationContext(),
                MapsInitializer.Renderer.LEGACY,
                null);
        // Scoping the view model to the activity lets the hosted fragments share the same location
        // and visit data.
        viewModel = new ViewModelProvider(this).get(PlaygroundViewModel.class);

        setContentView(R.layout.activity_main);
        toast = new Toast(this);
        progressDialog = new ProgressDialog(this);

        drawerLayout = findViewById(R.id.my_drawer_layout);

        // Get NavController from the NavHostFragment.
        NavHostFragment navHostFragment =
                (NavHostFragment)
                        getSupportFragmentManager()
                                .findFragmentById(R.id.main_fragment_container_view);
        navController = navHostFragment.getNavController();
        // Set up the action bar for use with the NavController.
        appBarConfiguration = new AppBarConfiguration.Builder(navController.getGraph()).setOpenableLayout(drawerLayout).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);

        // Set up NavigationView
        NavigationView navigationView =
                findViewById(R.id.nav_view);
        NavigationUI.setupWithNavController(navigationView, navController);

        MenuItem mainFragmentItem = navigationView.getMenu().findItem(R.id.mainFragment);
        // The listener navigates to the main fragment explicitly and returns false, so the menu
        // item's normal handling still runs afterwards.
        mainFragmentItem.setOnMenuItemClickListener((MenuItem item) -> navigateToMain(item));

        // Passing true only checks the permission without prompting; location services and updates
        // start here only if permission is already held.
        boolean hasLocationPermission = checkLocationPermission(true);
        if (hasLocationPermission) {
            showLocationServicesDialog(false);
            checkPlayServices();
            startLocationUpdates();
        }
        // The dialog is skipped only when the stored value is exactly the text written by
        // saveEulaAgreement; a missing key or any other value shows it again.
        String eulaState = prefs.getString("EULA_KEY", "");
        String correctState = "User Agreed to EULA";
        if (!(eulaState.equals(correctState))) {
            showEulaDialog();
        }
        UserRequest.getUser(this, viewModel, false, editor);
        // The billing library will not build a client unless pending purchases are enabled.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesListener).enablePendingPurchases().build();
        billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {

                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // On any other setup result no query is made and productDetails stays
                        // null.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The BillingClient is ready.
                            // Query for product details.
                            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(
                                    ImmutableList.of(
                                            QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductId("unlimited_account")
                                                    .setProductType(BillingClient.ProductType.SUBS).build()
                                    )
                            ).build();

                            billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                                    (billingResult2, productDetailsList) ->
                                    {
                                        // A failed query leaves the previous list in place; a
                                        // successful one replaces it.
                                        if (billingResult2.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            productDetails = productDetailsList;
                                        }

                                    });
                        }
                    }
                });
    }

    /**
     * Returning false leaves the click unconsumed, so the navigation view's own listener also
     * handles it.
     */
    private boolean navigateToMain(MenuItem item) {
        navController.navigate(R.id.mainFragment);
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // set the navController to the current one within the fragment container view
        // before navigating up.
        navController = Navigation.findNavController(this, R.id.main_fragment_container_view);
        return NavigationUI.navigateUp(navController, appBarConfiguration)
                || super.onSupportNavigateUp();
    }

    /**
     * Returns true only when both coarse and fine location are denied; either permission alone
     * counts as enough.
     */
    public boolean lacksLocationPermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when permission is already held. With onlyCheck false it also prompts,
     * through a rationale dialog or a direct request with code 1, and the outcome arrives later in
     * onRequestPermissionsResult.
     */
    public boolean checkLocationPermission(boolean onlyCheck) {
        if (lacksLocationPermission()) {
            if (!onlyCheck) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
// Show an explanation to the user asynchronously -- don't block
// this thread waiting for the user's response! After the user
// sees the explanation, try again to request the permission.
                    showConfirmDialog(getResources().getString(R.string.location_rationale), (dialog, id) -> requestLocationPermission(dialog, id), (dialog, id) -> onLocationPermissionDenied(dialog, id));
                } else {
// No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                }
            }
            return false;
        }
        return true;
    }

    private void requestLocationPermission(DialogInterface dialog, int id) {
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},
                1);
    }

    /**
     * Shown when the user cancels the rationale dialog; no permission request is made then.
     */
    private void onLocationPermissionDenied(DialogInterface dialog, int id) {
        Toast toast = Toast.makeText(MainActivity.this, this.getResources().getString(R.string.location_permission_denied), Toast.LENGTH_LONG);
        toast.show();
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmHandler, DialogInterface.OnClickListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", confirmHandler)
                .setNegativeButton("Cancel", cancelHandler)
                .create()
                .show();
    }

    public void setForceLocationDialog(boolean forceDialog) {
        forceLocationDialog = forceDialog;
    }

    /**
     * Shows the dialog when both GPS and network providers are off, or whenever forceShow is true.
     * For example, GPS off with network on and forceShow false shows nothing.
     */
    public void showLocationServicesDialog(boolean forceShow) {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if ((!gps_enabled && !network_enabled) | forceShow) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getResources().getString(R.string.location_services_title));
            alertDialogBuilder.setMessage(getResources().getString(R.string.location_services_text));
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.location_services_open), (dialog, id) -> openLocationSettings(dialog, id));
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> doNothing(dialog, id));
            alertDialogBuilder.show();
        }

    }

    private static void doNothing(DialogInterface dialog, int id) {
    }

    /**
     * Opens the system location settings; no result is read back, but returning to the activity
     * runs onResume, which restarts updates if they are stopped.
     */
    private void openLocationSettings(DialogInterface dialog, int id) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);

    }

    /**
     * Each call gets the client again and asks for the last known location; the listeners are
     * bound to this activity so they are removed when it stops.
     */
    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationClient
                .getLastLocation()
                .addOnSuccessListener(this, (location) -> handleLocation(location))
                .addOnFailureListener(this, (e) -> logError(e));

    }

    private static void logError(Exception e) {
    }

    /**
     * A null last location, as on a device with no recent fix, shows an indeterminate wait dialog
     * that onLocationChanged dismisses when the first update arrives.
     */
    private void handleLocation(Location location) {
        if (location != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            viewModel.getLocationLiveData().setValue(latLng);
        } else {
            if (!progressDialog.isShowing()) {
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getResources().getString(R.string.gps_fix_wait));
                progressDialog.setCancelable(true);
                progressDialog.show();
            }
        }
        if (!this.locationUpdatesActive) {
            // Requests updates at an interval of 60 * 1000 = 60000 ms.
            final LocationRequest locationRequest = new LocationRequest.Builder(60 * 1000).setPriority(102).build();
            // the activity itself is the listener, so the same object can be removed again in onPause
            locationClient.requestLocationUpdates(
                    locationRequest,
                    this,
                    Looper.getMainLooper());
            this.locationUpdatesActive = true;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        LatLng latLng = new LatLng(
                location.getLatitude(),
                location.getLongitude());
        viewModel.getLocationLiveData().setValue(latLng);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        // Updates are removed and the flag cleared so that onResume registers them again instead
        // of leaving them running in the background.
        if (locationUpdatesActive) {
            locationClient.removeLocationUpdates(this);
            locationUpdatesActive = false;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // The reload flag is copied into the view model so observers can tell whether map markers
        // must be rebuilt.
        boolean changed = prefs.getBoolean("require-map-marker-reload", false);
        viewModel.setChanged(changed);
        List<Integer> addedIds = viewModel.getAddedIds();

        // With no ids added yet and a stored user id other than 0, the visits are fetched from the
        // server. Otherwise a positive new-visit playground id, for example 42, is added to the
        // view model's list.
        if (addedIds.size() == 0 && prefs.getInt("PGB_USER_ID", 0) != 0) {
            VisitRequest.getVisits(this, viewModel, false);
        } else {
            int newPlaygroundId = prefs.getInt("new-visit-playground-id", 0);
            if (newPlaygroundId > 0) {
                viewModel.addAddedId(newPlaygroundId);
            }
        }
        // Both preference values are reset only when the view model reports a change; otherwise
        // the stored new-visit id is kept and can be added again on the next resume.
        if (viewModel.isChanged()) {
            editor.putBoolean("require-map-marker-reload", false);
            editor.putInt("new-visit-playground-id", 0);
            editor.apply();
        }


        // Restarts location after onPause removed it, or after permission was granted later.
        if (!locationUpdatesActive) {
            startLocationUpdates();
        }
        // The banner ad is placed into the main layout each time the activity resumes.
        RelativeLayout mainAdLayout = findViewById(R.id.adView_main_layout);
        showAdInRelativeLayout(mainAdLayout);
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the request code used by both permission request paths in this class.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showLocationServicesDialog(false);
                    checkPlayServices();
                    startLocationUpdates();
                } else {
                    if (forceLocationDialog) {
                        showLocationServicesDialog(true);
                    }
                    Toast toast = Toast.makeText(MainActivity.this, this.getResources().getString(R.string.location_permission_denied), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Linear search by base plan id that returns the first matching offer, or null when none
     * matches or the list is empty.
     */
    public ProductDetails.SubscriptionOfferDetails findProductDetails(List<ProductDetails.SubscriptionOfferDetails> pricingPhases, String type) {
        for (int i = 0; i < pricingPhases.size(); i++) {
            if (pricingPhases.get(i).getBasePlanId().equals(type)) {
                return pricingPhases.get(i);
            }

        }
        return null;
    }

    /**
     * Looks up a cached product by id, returning null if it is absent; productDetails must already
     * be loaded or this throws.
     */
    public ProductDetails findProduct(String type) {
        for (int i = 0; i < productDetails.size(); i++) {
            if (productDetails.get(i).getProductId().equals(type)) {
                return productDetails.get(i);
            }
        }
        return null;
    }

    /**
     * name must match a cached product id such as "unlimited_account" and type a base plan id of
     * that product. A missing offer raises an exception, and the result is meant for
     * launchBillingFlow.
     */
    public BillingFlowParams buildBillingParams(String name, String type) throws Exception {
        ProductDetails product = findProduct(name);
        ProductDetails.SubscriptionOfferDetails pricing = findProductDetails(product.getSubscriptionOfferDetails(), type);
        if (pricing == null) {
            throw new Exception("no billing offer could be found for: " + type);
        }
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList2 =
                ImmutableList.of(
// retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        BillingFlowParams.ProductDetailsParams.newBuilder()
// retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(product)
// to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
// for a list of offers that are available to the user
                                .setOfferToken(pricing.getOfferToken())
                                .build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList2)
                .build();
        return billingFlowParams;
    }

    public void showEulaDialog() {
        //Show EULA alert dialog window;
        final Dialog eulaDialog;

        // Cancel closes the activity; because the dialog is cancelable, dismissing it with back
        // saves nothing, so it appears again on the next onCreate.
        eulaDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.EULA_message)
                .setCancelable(true)
                .setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> exitApp(dialog, id))
                .setPositiveButton(getResources().getString(R.string.agree), (dialog, id) -> saveEulaAgreement(dialog, id))
                .create();

        eulaDialog.show();

        //Make the text of the message clickable
        TextView myText = (TextView) eulaDialog.findViewById(android.R.id.message);
        myText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void exitApp(DialogInterface dialogInterface, int id) {
        finish();
    }

    private void saveEulaAgreement(DialogInterface dialogInterface, int id) {
        // commit writes synchronously, so the agreement is stored before the app can be closed.
        editor.putString("EULA_KEY", "User Agreed to EULA");
        editor.commit();

    }
}
