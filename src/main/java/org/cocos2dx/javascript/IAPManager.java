/*
 * Bridges Google Play Billing to a Cocos2d-x JavaScript scene. A single instance owns a
 * BillingClient, loads product details once the connection is set up, launches purchase flows,
 * consumes or acknowledges finished purchases, and restores owned ones. Every outcome goes back to
 * JS as a call string for the IAPController component, evaluated on the GL thread through
 * Cocos2dxJavascriptJavaBridge. getInstance must run before any static entry point, and
 * fetchAvailableProducts must connect and fill mProductDetails before purchase can find a product.
 * Result strings live in shared fields that the callbacks write and that GL-thread runnables read
 * later.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;

/**
 * Implements the billing listeners itself, so the client built in create reports purchase updates
 * and setup results to this instance. Product and purchase queries pass their own anonymous
 * listeners instead.
 */
public class IAPManager implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener, PurchasesResponseListener {

    private static final String TAG = "----------> IAPManager";

    //INAPP
    private static final String REMOVE_ADS = "fingerdancing.removeads";
    /**
     * One-time product IDs queried as INAPP. All of them except REMOVE_ADS fall to the consume
     * branch of handlePurchase, so they can be bought again.
     */
    private static final String DIAMOND1 = "fingerdancing.diamond1";
    private static final String DIAMOND2 = "fingerdancing.diamond2";
    private static final String LIVE1 = "fingerdancing.live1";
    private static final String LIVE2 = "fingerdancing.live2";
    //SUBSCRIPTION
    private static final String VIP_MEMBER = "fingerdancing.vipmember";
    /**
     * Subscription product IDs queried as SUBS. The listing and purchase paths key subscriptions
     * by the base plan IDs below instead.
     */
    private static final String VIP_MEMBER_WEEK = "fingerdancing.week";
    private static final String VIP_MEMBER_MONTH = "fingerdancing.month";
    private static final String VIP_MEMBER_YEAR = "fingerdancing.year";
    //BASE PLAN ID
    private static final String WEEK = "fingerdancing-week";
    /**
     * Base plan IDs. queryProductSUBSDetails stores subscription details under these keys and
     * sends them to JS as product identifiers, so JS passes them back into purchase, and
     * handlePurchase treats them as acknowledge-only products.
     */
    private static final String MONTH = "fingerdancing-month";
    private static final String YEAR = "fingerdancing-year";

    /**
     * Set once by getInstance. The static entry points dereference it directly, so calling them
     * before getInstance throws a NullPointerException.
     */
    private volatile static IAPManager INSTANCE;
    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();
    /**
     * Keyed by product ID for one-time products and by base plan ID for subscriptions. The two
     * query callbacks fill it, and purchase and the purchase result listeners read it.
     */
    private final HashMap<String, ProductDetails> mProductDetails = new HashMap<>();

    /**
     * Replaced by a new client on every create call, and every billing operation uses whichever
     * client was built last.
     */
    private BillingClient billingClient;
    /**
     * Serves both as the activity that hosts the billing flow and as the target for posting JS
     * calls onto the GL thread.
     */
    private Cocos2dxActivity mCocos2dxActivity;

    private Application app;

    /**
     * JS call strings built by the listing, restore and purchase callbacks. Each is a field so a
     * posted Runnable can read it, and the Runnable reads the field when it runs on the GL thread,
     * not when it was posted.
     */
    private String formattedStringINAPP;
    private String responsePurchaseINAPP;
    private String formattedStringSUBS;
    private String responsePurchaseSUBS;
    private String responsePurchase;

    /**
     * ID passed to the last purchase call. It names the restored item when an ITEM_ALREADY_OWNED
     * update carries no list, and it is the price lookup key after an acknowledgement.
     */
    private String purchaseProductId;

    private IAPManager(Application app, Cocos2dxActivity activity) {
        this.app = app;
        this.mCocos2dxActivity = activity;
    }

    /**
     * Double-checked locking over the volatile INSTANCE. The first call creates the instance;
     * later calls return it and ignore their arguments, so the app and activity from the first
     * call stay in use.
     */
    public static IAPManager getInstance(Application app, Cocos2dxActivity activity) {
        if (INSTANCE == null) {
            synchronized (IAPManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new IAPManager(app, activity);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Builds and connects a new billing client through create. Products load later, when
     * onBillingSetupFinished reports OK, and reach JS through nativeCallListProduct.
     */
    public static void fetchAvailableProducts() {
        INSTANCE.create();
    }

    /**
     * Starts the asynchronous SUBS and INAPP purchase queries. Results reach JS as
     * nativeCallRestored or nativeCallNoPurchaseToRestore.
     */
    public static void restorePurchase() {
        INSTANCE.queryPurchases();
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // A null result is only logged, and JS is not told anything.
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        // Each case maps the response to one JS outcome. OK goes through handlePurchase,
        // ITEM_ALREADY_OWNED reports a restore, and every other code ends in
        // nativeCallPurchaseFailed.
        int responseCode = billingResult.getResponseCode();

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // An OK result without a purchase list is reported to JS as a failure, not as a
                // purchase.
                if (purchases == null) {
                    responsePurchase = "cc.find('IAPController').getComponent('IAPController').nativeCallPurchaseFailed();";

                    processPurchases(null);

                    // Evaluated on the GL thread. The Runnable reads responsePurchase at the
                    // moment it runs.
                    mCocos2dxActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString(responsePurchase);
                        }
                    });
                } else {
                    // Only the first purchase in the list is consumed or acknowledged.
                    // handlePurchase posts the JS result itself once the billing call answers, so
                    // nothing is posted here.
                    handlePurchase(purchases.get(0));
                    processPurchases(purchases);
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                // With no list, the owned item is taken from purchaseProductId. For example, after
                // purchase was called with the REMOVE_ADS ID, a null list sends nativeCallRestored
                // with that same ID.
                if (purchases == null) {
                    processPurchases(null);

                    responsePurchase = "cc.find('IAPController').getComponent('IAPController').nativeCallRestored('" + purchaseProductId + "');";
                } else {
                    processPurchases(purchases);

                    // With a list, the first product ID of the first purchase is reported, as the
                    // billing library returns it.
                    responsePurchase = "cc.find('IAPController').getComponent('IAPController').nativeCallRestored('" + purchases.get(0).getProducts().get(0) + "');";
                }

                mCocos2dxActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString(responsePurchase);
                    }
                });

                break;
            // Cancellation and developer errors differ only in their log text; JS receives the
            // same failure call as for any other code.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");

                mCocos2dxActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString(
                                "cc.find('IAPController').getComponent('IAPController').nativeCallPurchaseFailed();");
                    }
                });

                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );

                mCocos2dxActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString(
                                "cc.find('IAPController').getComponent('IAPController').nativeCallPurchaseFailed();");
                    }
                });

                break;
            // Any other response code is reported to JS as a plain failure.
            default:
                mCocos2dxActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString(
                                "cc.find('IAPController').getComponent('IAPController').nativeCallPurchaseFailed();");
                    }
                });
        }
    }

    /**
     * Processes the purchase list unless it is unchanged.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        // isUnchangedPurchaseList always returns false, so this never returns early and every
        // non-null list is tallied.
        if (isUnchangedPurchaseList(purchasesList)) {
            return;
        }
        // A null list arrives from onPurchasesUpdated when the result has no purchases, and it is
        // skipped.
        if (purchasesList != null) {
            logAcknowledgementStatus(purchasesList);
        }
    }

    /**
     * Count the purchases that are acknowledged and not acknowledged.
     */
    private void logAcknowledgementStatus(List<Purchase> purchasesList) {
        // Each purchase lands in exactly one of the two local counters, so ack_yes plus ack_no
        // equals the list size.
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchasesList) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
    }

    /**
     * Static entry point for JS. It looks up details cached by the listing queries and launches
     * the purchase UI. An ID missing from mProductDetails goes to callError, and JS gets
     * nativeCallPurchaseFailed. That happens, for example, before the listing has arrived, or with
     * a subscription product ID instead of its base plan ID.
     */
    public static void purchase(String purchaseId) {
        Log.d(TAG, "purchase: " + purchaseId);
        // Stored before the lookup, so even an unregistered ID becomes the fallback name for a
        // later ITEM_ALREADY_OWNED update.
        INSTANCE.purchaseProductId = purchaseId;

        ProductDetails productDetails = INSTANCE.mProductDetails.get(purchaseId);

        if (productDetails == null) {
            Log.d(TAG, "buy() -> Failed: Product not registered: " + purchaseId);
            // The numeric code and the message reach only the log. JS always receives the same
            // failure call.
            INSTANCE.callError(6777003, "Product not registered: " + purchaseId);
        } else {
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;

            // One-time products need no offer token. Subscriptions must name an offer, so the
            // other branch supplies one.
            if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                        );
            } else {
                // Takes the token of the first offer listed for the product. If the product has no
                // offers, the token stays null.
                List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();

                String offerToken = null;
                if (offers != null) {
                    ProductDetails.SubscriptionOfferDetails offer = offers.get(0);
                    offerToken = offer.getOfferToken();
                }

                productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .setOfferToken(offerToken)
                                        .build()
                        );
            }


            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // The launch result is not checked here. The outcome arrives later through
            // onPurchasesUpdated.
            INSTANCE.billingClient.launchBillingFlow(INSTANCE.mCocos2dxActivity, billingFlowParams);
        }
    }

    /**
     * Acknowledge the purchase with the given token.
     */
    public void acknowledgePurchase(String purchaseToken) {
        // The listener below has an empty body, so the outcome is neither logged nor sent to JS.
        // handlePurchase builds its own acknowledgement with a listener that reports the result.
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            }
        };

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    /**
     * Init BillingClient and start setup. This ties up all the moving pieces
     * that deal with communicating with Google Play.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        // Registers this instance for purchase updates. Enabling pending purchases lets PENDING
        // ones be delivered, but handlePurchase acts only on PURCHASED ones, so a pending purchase
        // is neither consumed nor acknowledged and JS gets no reply.
        billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Connection setup is asynchronous. Its result arrives in onBillingSetupFinished, which
        // loads the products.
        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
        }
    }

    /**
     * Disconnect the BillingClient when the application is destroyed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        // Ends the connection only on a ready client; a client still connecting is left as it is.
        if (billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    /**
     * Consumes one-time consumable products and acknowledges non-consumables and
     * subscriptions, then reports the result to the JS side.
     */
    void handlePurchase(Purchase purchase) {
        // The first product decides the path. REMOVE_ADS, the subscription product IDs and the
        // base plan IDs are acknowledged so they stay owned. Every other product, for example
        // DIAMOND1, is consumed so it can be bought again.
        if (purchase.getProducts().get(0).equals(REMOVE_ADS) ||
                purchase.getProducts().get(0).equals(VIP_MEMBER) ||
                purchase.getProducts().get(0).equals(VIP_MEMBER_WEEK) ||
                purchase.getProducts().get(0).equals(VIP_MEMBER_MONTH) ||
                purchase.getProducts().get(0).equals(VIP_MEMBER_YEAR) ||
                purchase.getProducts().get(0).equals(WEEK) ||
                purchase.getProducts().get(0).equals(MONTH) ||
                purchase.getProducts().get(0).equals(YEAR)) {
            // A purchase that is already acknowledged, or not yet PURCHASED (for example PENDING),
            // skips acknowledgement, and no JS call is made for it.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                Log.d(TAG, "handlePurchase Non-consumable purchase.isAcknowledged: " + purchase.isAcknowledged());

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "onAcknowledgePurchaseResponse getResponseCode OK");

                            // The success message is built first. The price lookup below only
                            // feeds the two purchase log calls and does not change the message.
                            responsePurchase = "cc.find('IAPController').getComponent('IAPController').nativeCallPurchased('";
                            responsePurchase = responsePurchase + purchase.getProducts().get(0);
                            responsePurchase = responsePurchase + "');";

                            // Looked up by the ID passed to purchase, not by the purchase's own
                            // product. For a subscription that is the base plan key stored by the
                            // listing; for REMOVE_ADS it is the product ID itself.
                            ProductDetails productDetails = INSTANCE.mProductDetails.get(INSTANCE.purchaseProductId);

                            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
                            double price;
                            String currencyCode;
                            // Subscriptions take their price from the first phase of the first
                            // offer. One-time products have no subscription offers, so they take
                            // their price from the one-time offer instead.
                            if (offers != null) {
                                ProductDetails.SubscriptionOfferDetails offer = offers.get(0);
                                ProductDetails.PricingPhase firstPhase = offer.getPricingPhases().getPricingPhaseList().get(0);

                                // Prices come in micros, so 4,990,000 micros becomes 4.99.
                                price = (double) firstPhase.getPriceAmountMicros() / 1000000;
                                currencyCode = firstPhase.getPriceCurrencyCode();
                            } else {
                                // one-time products have no subscription offers
                                ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = productDetails.getOneTimePurchaseOfferDetails();

                                price = (double) oneTimeOffer.getPriceAmountMicros() / 1000000;
                                currencyCode = oneTimeOffer.getPriceCurrencyCode();
                            }
                            // String.valueOf turns 4.99 into "4.99" for MMPAF.logAFEventPurchase,
                            // which is passed text, while GoogleAnalytics.logEventPurchase gets
                            // the double.
                            String priceStr = String.valueOf(price);

                            GoogleAnalytics.logEventPurchase(INSTANCE.purchaseProductId, currencyCode, price);
                            MMPAF.logAFEventPurchase(priceStr, currencyCode, INSTANCE.purchaseProductId);
                        } else {
                            Log.d(TAG, "onAcknowledgePurchaseResponse getResponseCode NOT OK: " + billingResult.getResponseCode());

                            // JS is told of success only after the acknowledgement reports OK. Any
                            // other code becomes the failure call.
                            responsePurchase = "cc.find('IAPController').getComponent('IAPController').nativeCallPurchaseFailed();";
                        }

                        Log.d(TAG, "onAcknowledgePurchaseResponse responsePurchase: " + responsePurchase);

                        mCocos2dxActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString(responsePurchase);
                            }
                        });
                    }
                };

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                    // Handle the success of the consume operation.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "onConsumeResponse getResponseCode OK");

                        responsePurchase = "cc.find('IAPController').getComponent('IAPController').nativeCallPurchased('";
                        responsePurchase = responsePurchase + purchase.getProducts().get(0);
                        responsePurchase = responsePurchase + "');";

                        // Unlike the acknowledge path, details are found by the purchased product
                        // ID, which for these one-time products is the same key the INAPP listing
                        // stored.
                        ProductDetails productDetails = INSTANCE.mProductDetails.get(purchase.getProducts().get(0));
                        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();

                        // Micros to units, for example 990,000 micros becomes 0.99 and is sent to
                        // both logging calls.
                        double price = (double) offer.getPriceAmountMicros() / 1000000;
                        String priceStr = String.valueOf(price);
                        String currencyCode = offer.getPriceCurrencyCode();

                        GoogleAnalytics.logEventPurchase(purchase.getProducts().get(0), currencyCode, price);
                        MMPAF.logAFEventPurchase(priceStr, currencyCode, purchase.getProducts().get(0));
                    } else {
                        Log.d(TAG, "onConsumeResponse getResponseCode NOT OK: " + billingResult.getResponseCode());

                        // A failed consume reports failure, and no purchase events are logged.
                        responsePurchase = "cc.find('IAPController').getComponent('IAPController').nativeCallPurchaseFailed();";
                    }

                    mCocos2dxActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString(responsePurchase);
                        }
                    });
                }
            };

            // The consume response, not this call, decides which JS message is sent.
            billingClient.consumeAsync(consumeParams, listener);
        }
    }

    /**
     * Returns the raw billing response code. An unready client is only logged; the launch is still
     * attempted and its code is returned.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        return billingResult.getResponseCode();
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        // Products are queried only after a successful setup; on any other code nothing loads and
        // JS is not told. The two queries run independently, and each sends its own list.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            queryProductINAPPDetails();
            queryProductSUBSDetails();
        }
    }

    /**
     * No reconnect happens here. A later fetchAvailableProducts call builds and connects a new
     * client.
     */
    @Override
    public void onBillingServiceDisconnected() {
    }

    /**
     * Always reports the purchase list as changed.
     */
    private boolean isUnchangedPurchaseList(List<Purchase> purchasesList) {
        // TODO: Optimize to avoid updates with identical data.
        return false;
    }

    /**
     * Logs the code and message, then sends JS the generic failure call without either of them.
     */
    private void callError(int code, String message) {
        Log.e(TAG, "callError: " + code + " " + message);

        mCocos2dxActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(
                        "cc.find('IAPController').getComponent('IAPController').nativeCallPurchaseFailed();");
            }
        });
    }

    /**
     * Query Google Play Billing for existing subscriptions and one-time purchases
     * and report them to the JS side as restored.
     */
    public void queryPurchases() {
        // The SUBS and INAPP queries are started back to back. Nothing here orders their
        // callbacks, and each sends its own messages.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        // Only the SUBS query reports the empty case. An account holding only
                        // one-time purchases therefore gets nativeCallNoPurchaseToRestore as well
                        // as nativeCallRestored for those items.
                        if (list.size() > 0) {
                            for (Purchase purchase : list) {
                                // Each purchase posts its own Runnable, which reads
                                // responsePurchaseSUBS when it runs.
                                responsePurchaseSUBS = "cc.find('IAPController').getComponent('IAPController').nativeCallRestored('";
                                responsePurchaseSUBS = responsePurchaseSUBS + purchase.getProducts().get(0);
                                responsePurchaseSUBS = responsePurchaseSUBS + "');";

                                mCocos2dxActivity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Cocos2dxJavascriptJavaBridge.evalString(responsePurchaseSUBS);
                                    }
                                });
                            }

                            // Both branches pass the list on. Because isUnchangedPurchaseList
                            // always returns false, this only tallies acknowledgement states.
                            processPurchases(list);
                        } else {
                            responsePurchaseSUBS = "cc.find('IAPController').getComponent('IAPController').nativeCallNoPurchaseToRestore();";

                            mCocos2dxActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Cocos2dxJavascriptJavaBridge.evalString(responsePurchaseSUBS);
                                }
                            });

                            processPurchases(list);
                        }
                    }
                }
        );

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        // An empty INAPP list sends nothing, since the loop body never runs.
                        for (Purchase purchase : list) {
                            responsePurchaseINAPP = "cc.find('IAPController').getComponent('IAPController').nativeCallRestored('";
                            responsePurchaseINAPP = responsePurchaseINAPP + purchase.getProducts().get(0);
                            responsePurchaseINAPP = responsePurchaseINAPP + "');";

                            mCocos2dxActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Cocos2dxJavascriptJavaBridge.evalString(responsePurchaseINAPP);
                                }
                            });
                        }

                        processPurchases(list);
                    }
                }
        );
    }

    /**
     * Required by PurchasesResponseListener. This instance is never passed to a purchase query
     * here, because queryPurchases uses anonymous listeners.
     */
    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
    }

    /**
     * Required by ProductDetailsResponseListener. Both product queries pass their own anonymous
     * listeners, so this one is not used by them.
     */
    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
    }

    /**
     * Requests details for the five one-time products. On OK it caches each one and sends a single
     * nativeCallListProduct string.
     */
    public void queryProductINAPPDetails() {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(REMOVE_ADS)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(DIAMOND1)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(DIAMOND2)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(LIVE1)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(LIVE2)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()
                                )
                        )
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        int responseCode = billingResult.getResponseCode();

                        // On failure JS receives only the generic failure call, and
                        // mProductDetails keeps whatever it held before.
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            // Notify our JS side about the error
                            callError(6777002, "Failed to load Products, code: " + responseCode);
                            return;
                        }

                        JSONArray jsonArray = new JSONArray();

                        // Each record is title*id*price*symbol*decimals*formattedPrice and ends
                        // with "|". For example, one item gives
                        // nativeCallListProduct('Title*ID*0.99*$*0*$0.99|').
                        formattedStringINAPP = "cc.find('IAPController').getComponent('IAPController').nativeCallListProduct('";

                        for (ProductDetails productDetails : productDetailsList) {
                            if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                                // Cached under its product ID so purchase can find it by the ID JS
                                // sends back.
                                mProductDetails.put(productDetails.getProductId(), productDetails);

                                formattedStringINAPP += productDetails.getTitle() + "*";
                                formattedStringINAPP += productDetails.getProductId() + "*";

                                ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();

                                // Price from micros, so 990,000 becomes 0.99 and is written as
                                // "0.99".
                                formattedStringINAPP += ((double) offerDetails.getPriceAmountMicros() / 1000000) + "*";
                                // For one-time products the symbol field is the fixed text $ and
                                // the decimals field is the fixed text 0. The subscription records
                                // compute both.
                                formattedStringINAPP += "$" + "*"; //currencySymbol
                                formattedStringINAPP += "0" + "*"; //priceDecimal

                                formattedStringINAPP += offerDetails.getFormattedPrice() + "|";
                            }
                        }

                        // Closes the string literal and the call. With no matching products the
                        // argument is an empty string.
                        formattedStringINAPP += "');";

                        mCocos2dxActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString(formattedStringINAPP);
                            }
                        });
                    }
                });
    }

    public void queryProductSUBSDetails() {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(VIP_MEMBER_WEEK)
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(VIP_MEMBER_MONTH)
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(VIP_MEMBER_YEAR)
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build()
                                )
                        )
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        int responseCode = billingResult.getResponseCode();

                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            // Notify our JS side about the error
                            callError(6777002, "Failed to load Products, code: " + responseCode);

                            return;
                        }

                        // Currency format for the device's default locale, used for the per-week
                        // price field.
                        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());

                        formattedStringSUBS = "cc.find('IAPController').getComponent('IAPController').nativeCallListProduct('";

                        for (ProductDetails productDetails : productDetailsList) {
                            // Only SUBS products are requested here, so this branch does nothing.
                            if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                                // one-time products are listed by queryProductINAPPDetails
                            } else if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                                List<ProductDetails.SubscriptionOfferDetails> offerDetailsRaw = productDetails.getSubscriptionOfferDetails();
                                for (ProductDetails.SubscriptionOfferDetails offerDetails : offerDetailsRaw) {
                                    ProductDetails.PricingPhases pricingPhases = offerDetails.getPricingPhases();
                                    List<ProductDetails.PricingPhase> priceDetails = pricingPhases.getPricingPhaseList();

                                    // Only offers with exactly one pricing phase are listed and
                                    // cached. Offers that place another phase, such as a trial,
                                    // before the base price are left out.
                                    if (priceDetails.size() == 1) {
                                        // Keyed by base plan ID, so JS must buy with that ID. Two
                                        // single-phase offers on the same base plan write the same
                                        // key, and the later one wins.
                                        mProductDetails.put(offerDetails.getBasePlanId(), productDetails);

                                        formattedStringSUBS += productDetails.getTitle() + "*";
                                        formattedStringSUBS += offerDetails.getBasePlanId() + "*";

                                        // Runs once, because the list has exactly one phase.
                                        for (ProductDetails.PricingPhase priceDetail : priceDetails) {
                                            // Symbol from java.util.Currency for the currency code
                                            // the billing library reports, shown for the default
                                            // locale.
                                            String currencySymbol = Currency.getInstance(priceDetail.getPriceCurrencyCode()).getSymbol();

                                            double number = (double) priceDetail.getPriceAmountMicros() / 1000000;

                                            // weekly price of the monthly and yearly plans
                                            if (!offerDetails.getBasePlanId().equals(WEEK)) {
                                                // Per-week price: a monthly plan is divided by
                                                // 4.2857 and a yearly one by 52, while a weekly plan
                                                // stays as it is. For example, 29.99 a month gives
                                                // about 7.00, and 52.00 a year gives 1.00.
                                                if (offerDetails.getBasePlanId().equals(MONTH))
                                                    number = number / 4.2857;
                                                else if (offerDetails.getBasePlanId().equals(YEAR))
                                                    number = number / 52;
                                            }

                                            // Formats with the default locale's currency and
                                            // digits, not the currency code from the billing
                                            // library; for example, 1.0 in a US locale gives
                                            // $1.00.
                                            String strDecimalPlaces = format.format(number);

                                            // Fields are the full price from micros, the currency
                                            // symbol, the per-week text and the formatted full
                                            // price. For example, a 52.00 USD yearly plan in a US
                                            // locale gives 52.0*$*$1.00*$52.00|.
                                            formattedStringSUBS += ((double) priceDetail.getPriceAmountMicros() / 1000000) + "*";
                                            formattedStringSUBS += currencySymbol + "*";
                                            formattedStringSUBS += strDecimalPlaces + "*";

                                            formattedStringSUBS += priceDetail.getFormattedPrice() + "|";
                                        }
                                    }
                                }
                            }
                        }

                        // Closes the string literal and the call. If no offer qualifies, the
                        // argument is an empty string.
                        formattedStringSUBS += "');";

                        // Sent separately from the INAPP list, so JS receives two
                        // nativeCallListProduct calls after one successful setup.
                        mCocos2dxActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString(formattedStringSUBS);
                            }
                        });
                    }
                });
    }
}
