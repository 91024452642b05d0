// Stand-in for Google Play Billing (com.android.billingclient): a purchase the flow reported (only the test product's ever is): bought, not yet acknowledged.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final List<String> products;
    private final String purchaseToken;

    Purchase(List<String> products, String purchaseToken) {
        this.products = products;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return false;
    }
}
