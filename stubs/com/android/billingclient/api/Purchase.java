// Stand-in for Google Play Billing (not served): see BillingClient. An owned purchase of one product.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    final String productType;
    private final String productId;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(ProductDetails productDetails, String purchaseToken) {
        this.productType = productDetails.getProductType();
        this.productId = productDetails.getProductId();
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    /**
     * Always PURCHASED here, whereas Play Billing can also report a pending purchase.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
