// Stand-in for Google Play Billing's client (com.android.billingclient:billing is not served).
// A small store in this process: the catalogue comes from stubs/billing-products.tsv, and the
// owned purchases are kept for as long as the process runs. It answers unpaid: a billing flow
// is cancelled by the user unless a test's own call to setPaid(true) has set it to pay.
// Listeners are called at once, on the caller's thread. The client is its own builder.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final List<ProductDetails> CATALOGUE = loadCatalogue();
    private static final List<Purchase> OWNED = new ArrayList<>();
    private static boolean paid;
    private static int lastToken;

    private PurchasesUpdatedListener listener;
    private boolean ready;

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * This does nothing here, whereas in Play Billing it turns on support for pending purchases.
     */
    public BillingClient enablePendingPurchases() {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    /** Only a test calls this; nothing else sets the store to pay. */
    public static void setPaid(boolean paid) {
        BillingClient.paid = paid;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always connects at once with OK and never calls onBillingServiceDisconnected. Play Billing
     * binds to the Play Store service asynchronously, where setup can fail or the connection can
     * drop.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Matches the local catalogue file instead of asking Google Play for the products.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (ProductDetails productDetails : CATALOGUE) {
                if (ready && productDetails.getProductId().equals(product.productId)
                        && productDetails.getProductType().equals(product.productType)) {
                    found.add(productDetails);
                }
            }
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
    }

    /**
     * Shows no purchase screen and decides from the paid flag and OWNED alone. Play Billing opens
     * the store's purchase UI and reports the outcome later to the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails productDetails = params.productDetailsParamsList.get(0).productDetails;
        BillingResult result = result(!paid ? BillingResponseCode.USER_CANCELED
                : owns(productDetails.getProductId()) ? BillingResponseCode.ITEM_ALREADY_OWNED
                : BillingResponseCode.OK);
        List<Purchase> purchases = null;
        if (result.getResponseCode() == BillingResponseCode.OK) {
            Purchase purchase = new Purchase(productDetails, "token-" + ++lastToken);
            OWNED.add(purchase);
            purchases = Collections.singletonList(purchase);
        }
        listener.onPurchasesUpdated(result, purchases);
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = ready ? find(params.purchaseToken) : null;
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(ownedResult(purchase));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = ready ? find(params.purchaseToken) : null;
        OWNED.remove(purchase);
        listener.onConsumeResponse(ownedResult(purchase), params.purchaseToken);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : OWNED) {
            if (ready && purchase.productType.equals(params.productType)) {
                found.add(purchase);
            }
        }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found);
    }

    private BillingResult result(int responseCode) {
        return new BillingResult(ready ? responseCode : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private BillingResult ownedResult(Purchase purchase) {
        return result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    }

    private static boolean owns(String productId) {
        for (Purchase purchase : OWNED) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    private static Purchase find(String purchaseToken) {
        for (Purchase purchase : OWNED) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static List<ProductDetails> loadCatalogue() {
        List<ProductDetails> catalogue = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("/billing-products.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    catalogue.add(new ProductDetails(line.split("\t")));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return catalogue;
    }
}
