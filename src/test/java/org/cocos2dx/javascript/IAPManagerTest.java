/*
 * Drives IAPManager under Robolectric through its static entry points. It checks the JS calls sent
 * to the game's IAPController, read back from the log under Cocos2dxJavascriptJavaBridge.TAG,
 * along with what the store holds and what analytics logged. Each test launches the launcher
 * activity, whose onCreate builds the singleton. The stub BillingClient answers every call at once
 * on the test thread, so each assertion can directly follow its call. The store's owned list and
 * paid flag are static and outlive a test, so setUp resets them along with INSTANCE, and
 * IAPManager's private fields are reached by reflection.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IAPManagerTest {

    /**
     * Every line the tests expect at the bridge starts with this call on the IAPController
     * component.
     */
    private static final String JS = "cc.find('IAPController').getComponent('IAPController').";

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // IAPManager is a singleton and the store stand-in lives as long as the process: start both afresh
        field(IAPManager.class, "INSTANCE").set(null, null);
        ((List<?>) field(BillingClient.class, "OWNED").get(null)).clear();
        // paid is static in the stub, so a true left by an earlier test would otherwise make every
        // purchase here succeed.
        BillingClient.setPaid(false);
        // Launching runs AppActivity.onCreate, which calls IAPManager.getInstance, so a fresh
        // singleton exists before each test body runs.
        activity = Start.launch();
    }

    @Test
    public void j1_launcherActivityCreatesIAPManager() throws Exception {
        assertEquals(AppActivity.class, activity.getClass());
        // The singleton made in onCreate must hold this very activity, not another instance or the
        // application.
        assertSame(activity, get(instance(), "mCocos2dxActivity"));
    }

    @Test
    public void j2_listsOneTimeProductsAndSubscriptionsWithWeeklyPrices() {
        IAPManager.fetchAvailableProducts();

        // Each entry reads title*id*price*symbol*weekly*formatted price and ends in |, one-time
        // products carry 0 as weekly, and they arrive in a call before the subscriptions. Worked:
        // 8.99 / 4.2857 ≈ 2.098 gives $2.10, and 51.99 / 52 ≈ 0.9998 gives $1.00.
        assertEquals(Arrays.asList(
                JS + "nativeCallListProduct('Remove Ads*fingerdancing.removeads*1.99*$*0*$1.99|"
                        + "Diamond Pack S*fingerdancing.diamond1*0.99*$*0*$0.99|"
                        + "Diamond Pack L*fingerdancing.diamond2*4.99*$*0*$4.99|"
                        + "Lives Pack S*fingerdancing.live1*0.99*$*0*$0.99|"
                        + "Lives Pack L*fingerdancing.live2*2.99*$*0*$2.99|');",
                // week as given, month / 4.2857, year / 52
                JS + "nativeCallListProduct('VIP Member Week*fingerdancing-week*2.99*$*$2.99*$2.99|"
                        + "VIP Member Month*fingerdancing-month*8.99*$*$2.10*$8.99|"
                        + "VIP Member Year*fingerdancing-year*51.99*$*$1.00*$51.99|');"), js());
    }

    @Test
    public void j3_unpaidStoreFailsThePurchase() {
        IAPManager.fetchAvailableProducts();
        // While unpaid, the stub answers USER_CANCELED, so the expected outcome is a failed
        // purchase and an empty INAPP list.
        IAPManager.purchase("fingerdancing.diamond1");

        assertEquals(JS + "nativeCallPurchaseFailed();", last(js()));
        assertTrue(owned(BillingClient.ProductType.INAPP).isEmpty());
    }

    @Test
    public void j3_paidConsumableIsConsumedLoggedAndCanBeBoughtAgain() {
        BillingClient.setPaid(true);
        IAPManager.fetchAvailableProducts();
        IAPManager.purchase("fingerdancing.diamond1");
        // A second buy of the same id succeeds only if the first was consumed, since the stub
        // answers ITEM_ALREADY_OWNED for anything still in OWNED.
        IAPManager.purchase("fingerdancing.diamond1");

        List<String> js = js();
        // Index 2 is the first purchase, because indices 0 and 1 hold the two product lists from
        // fetchAvailableProducts.
        assertEquals(JS + "nativeCallPurchased('fingerdancing.diamond1');", js.get(2));
        assertEquals(JS + "nativeCallPurchased('fingerdancing.diamond1');", js.get(3));
        assertTrue(owned(BillingClient.ProductType.INAPP).isEmpty());
        assertLoggedPurchase("fingerdancing.diamond1", "0.99");
    }

    @Test
    public void j3_paidRemoveAdsAndSubscriptionAreAcknowledgedAndLogged() {
        BillingClient.setPaid(true);
        IAPManager.fetchAvailableProducts();
        IAPManager.purchase("fingerdancing.removeads");
        IAPManager.purchase("fingerdancing-week");

        List<String> js = js();
        assertEquals(JS + "nativeCallPurchased('fingerdancing.removeads');", js.get(2));
        assertEquals(JS + "nativeCallPurchased('fingerdancing.week');", js.get(3));
        // Remove Ads stays owned, unlike the diamonds, and is expected to be acknowledged. get(0)
        // finds it because setUp emptied OWNED.
        assertTrue(owned(BillingClient.ProductType.INAPP).get(0).isAcknowledged());
        assertTrue(owned(BillingClient.ProductType.SUBS).get(0).isAcknowledged());
        assertLoggedPurchase("fingerdancing-week", "2.99");
    }

    @Test
    public void j3_productStillOwnedIsRestored() {
        BillingClient.setPaid(true);
        IAPManager.fetchAvailableProducts();
        IAPManager.purchase("fingerdancing-month");
        // The month is still owned at the second buy, so the stub answers ITEM_ALREADY_OWNED and
        // the expected JS is a restore, not a purchase.
        IAPManager.purchase("fingerdancing-month");

        assertEquals(JS + "nativeCallRestored('fingerdancing-month');", last(js()));
    }

    @Test
    public void j3_unlistedIdAndFailedQueryReachCallError() throws Exception {
        IAPManager.fetchAvailableProducts();
        // An id absent from the fetched catalogue is expected to fail, with its own code at the
        // start of the last IAPManager log line.
        IAPManager.purchase("no.such.product");

        assertEquals(JS + "nativeCallPurchaseFailed();", last(js()));
        assertTrue(last(messages("----------> IAPManager")).startsWith("callError: 6777003"));

        // After destroy the stub client is not ready, so the subscription query gets
        // SERVICE_DISCONNECTED and an empty list, the second error path.
        instance().destroy();
        instance().queryProductSUBSDetails();

        assertEquals(JS + "nativeCallPurchaseFailed();", last(js()));
        assertTrue(last(messages("----------> IAPManager")).startsWith("callError: 6777002"));
    }

    @Test
    public void j4_restoreReportsOwnedProductsOrNoPurchase() {
        IAPManager.fetchAvailableProducts();
        // The store is unpaid and OWNED is empty, so restore has nothing to report.
        IAPManager.restorePurchase();

        assertEquals(JS + "nativeCallNoPurchaseToRestore();", last(js()));

        BillingClient.setPaid(true);
        IAPManager.purchase("fingerdancing-year");
        IAPManager.purchase("fingerdancing.removeads");
        // Clearing the log leaves only restore's output in js(), so the whole list can be
        // compared.
        ShadowLog.clear();
        IAPManager.restorePurchase();

        assertEquals(Arrays.asList(
                JS + "nativeCallRestored('fingerdancing.year');",
                JS + "nativeCallRestored('fingerdancing.removeads');"), js());
    }

    @Test
    public void j5_acknowledgePurchaseMarksItAcknowledged() throws Exception {
        // This fills mProductDetails, which flowParams reads. The order against setPaid does not
        // matter, since fetching never pays.
        IAPManager.fetchAvailableProducts();
        BillingClient.setPaid(true);
        List<Purchase> bought = new ArrayList<>();
        // A second client with its own listener buys Remove Ads, so IAPManager's listener never
        // sees it and cannot acknowledge it. OWNED is shared, so IAPManager's client can still
        // find the token.
        BillingClient otherClient = BillingClient.newBuilder(activity)
                .setListener((billingResult, purchases) -> bought.addAll(purchases)).build();
        connect(otherClient);
        otherClient.launchBillingFlow(activity, flowParams("fingerdancing.removeads"));
        assertFalse(owned(BillingClient.ProductType.INAPP).get(0).isAcknowledged());

        instance().acknowledgePurchase(bought.get(0).getPurchaseToken());

        assertTrue(owned(BillingClient.ProductType.INAPP).get(0).isAcknowledged());
    }

    @Test
    public void j6_launchBillingFlowRunsThePurchaseAndReturnsTheResponseCode() throws Exception {
        BillingClient.setPaid(true);
        IAPManager.fetchAvailableProducts();

        // This bypasses purchase(id). The stub calls IAPManager's listener before returning, so
        // the JS line is already logged when the code comes back.
        int responseCode = instance().launchBillingFlow(activity, flowParams("fingerdancing.live1"));

        assertEquals(BillingClient.BillingResponseCode.OK, responseCode);
        assertEquals(JS + "nativeCallPurchased('fingerdancing.live1');", last(js()));
    }

    @Test
    public void j7_destroyEndsTheBillingConnection() throws Exception {
        IAPManager.fetchAvailableProducts();
        // The client is taken before destroy, so the same object can be checked afterwards.
        BillingClient billingClient = (BillingClient) get(instance(), "billingClient");
        assertTrue(billingClient.isReady());

        instance().destroy();

        assertFalse(billingClient.isReady());
    }

    /**
     * Only the last message of each tag is read, so this checks the most recent purchase. Each
     * message doubles as the assertion text, so a failure shows what was logged.
     */
    private static void assertLoggedPurchase(String productId, String price) {
        String firebase = last(messages(FirebaseAnalytics.TAG));
        assertTrue(firebase, firebase.startsWith("purchase "));
        assertTrue(firebase, firebase.contains("item_id=" + productId));
        assertTrue(firebase, firebase.contains("currency=USD"));
        assertTrue(firebase, firebase.contains("value=" + price));
        String appsFlyer = last(messages("MMPAF"));
        assertTrue(appsFlyer, appsFlyer.contains("af_content_id=" + productId));
        assertTrue(appsFlyer, appsFlyer.contains("af_currency=USD"));
        assertTrue(appsFlyer, appsFlyer.contains("af_revenue=" + price));
    }

    /**
     * Reads the private static INSTANCE, which stays null from setUp until getInstance runs again.
     */
    private static IAPManager instance() throws Exception {
        return (IAPManager) field(IAPManager.class, "INSTANCE").get(null);
    }

    /**
     * Looks only at fields declared on the object's own runtime class, not its superclasses. An
     * unknown name throws NoSuchFieldException.
     */
    private static Object get(Object object, String name) throws Exception {
        return field(object.getClass(), name).get(object);
    }

    /**
     * setAccessible lets the tests read and write private fields. For a static field, pass null as
     * the object.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Wraps the ProductDetails that IAPManager fetched for productId. Without a prior fetch, or
     * with an unknown id, the details are null and the stub's launchBillingFlow throws
     * NullPointerException.
     */
    @SuppressWarnings("unchecked")
    private static BillingFlowParams flowParams(String productId) throws Exception {
        ProductDetails productDetails = ((Map<String, ProductDetails>) get(instance(), "mProductDetails")).get(productId);
        return BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()))
                .build();
    }

    /**
     * The listener can stay empty because the stub marks the client ready before startConnection
     * returns. Queries on an unconnected stub client find nothing.
     */
    private static void connect(BillingClient billingClient) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /** The purchases that the store holds of the given type, as a client of the store sees them. */
    private List<Purchase> owned(String productType) {
        // A fresh client is connected only to read OWNED. The stub fills the list before
        // queryPurchasesAsync returns, so it is complete when returned.
        BillingClient billingClient = BillingClient.newBuilder(activity).build();
        connect(billingClient);
        List<Purchase> owned = new ArrayList<>();
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                (billingResult, purchases) -> owned.addAll(purchases));
        return owned;
    }

    /** The lines that reached the engine's JS bridge. */
    private static List<String> js() {
        return messages(Cocos2dxJavascriptJavaBridge.TAG);
    }

    private static List<String> messages(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Throws IndexOutOfBoundsException when nothing was logged under the tag.
     */
    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }
}
