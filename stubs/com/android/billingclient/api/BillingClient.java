// Stand-in for Google Play Billing (com.android.billingclient): a client that answers unpaid: it connects, lists the app's subscription and every purchase flow ends USER_CANCELED, unless a test called setTestProduct.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface ProductType {
        String SUBS = "subs";
    }

    /** What the store lists: the subscription the app asks for (SettingsFragment's upgrade). */
    private static final ProductDetails STORE_PRODUCT = new ProductDetails("unlimited_account", ProductType.SUBS,
            Collections.singletonList(new ProductDetails.SubscriptionOfferDetails("annual-plan", "standin-offer")));
    private static ProductDetails testProduct;
    private static boolean testPurchasePending;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * FOR TESTS ONLY (not in the real library, and no app code calls it): lists one subscription
     * with this id, base plan and offer token in place of the store's, and makes the next billing
     * flow for that offer report it PURCHASED. A null productId puts the store's product back.
     */
    public static synchronized void setTestProduct(String productId, String basePlanId, String offerToken) {
        testProduct = productId == null ? null : new ProductDetails(productId, ProductType.SUBS,
                Collections.singletonList(new ProductDetails.SubscriptionOfferDetails(basePlanId, offerToken)));
        testPurchasePending = productId != null;
    }

    private static synchronized ProductDetails listedProduct() {
        return testProduct != null ? testProduct : STORE_PRODUCT;
    }

    /** True once, for a flow that buys the test product's offer after setTestProduct. */
    private static synchronized boolean takeTestPurchase(BillingFlowParams.ProductDetailsParams wanted) {
        boolean bought = testPurchasePending && testProduct != null && wanted.productDetails == testProduct
                && testProduct.getSubscriptionOfferDetails().get(0).getOfferToken().equals(wanted.offerToken);
        testPurchasePending &= !bought;
        return bought;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        ProductDetails product = listedProduct();
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.productList) {
            if (product != null && product.getProductId().equals(wanted.productId)
                    && product.getProductType().equals(wanted.productType)) {
                found.add(product);
            }
        }
        handler.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /** The flow "opens" (OK); its outcome reaches the PurchasesUpdatedListener, posted. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingFlowParams.ProductDetailsParams wanted = params.productDetailsParamsList.get(0);
        if (takeTestPurchase(wanted)) {
            List<Purchase> purchases = Collections.singletonList(new Purchase(
                    Collections.singletonList(wanted.productDetails.getProductId()), "standin-purchase-" + UUID.randomUUID()));
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases));
        } else {
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }
}
