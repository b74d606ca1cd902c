/*
 * Sends purchase events to AppsFlyer with revenue, currency and content id, using the Context that
 * init stored. init must run first so that logEvent gets a context.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class MMPAF {

    private static final String TAG = "MMPAF";

    private static Context mContext;

    public static void init(Context context) {
        mContext = context;
    }

    /**
     * Takes the price first and as a String, unlike GoogleAnalytics.logEventPurchase, which takes
     * the id first and the price as a double. The Log.d line prints the whole map, and the tests
     * read it back.
     */
    public static void logAFEventPurchase(String price, String currencyCode, String productId) {
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put(AFInAppEventParameterName.REVENUE, price);
        eventValues.put(AFInAppEventParameterName.CURRENCY, currencyCode);
        eventValues.put(AFInAppEventParameterName.CONTENT_ID, productId);
        Log.d(TAG, "logAFEventPurchase: " + eventValues);
        AppsFlyerLib.getInstance().logEvent(mContext, AFInAppEventType.PURCHASE, eventValues);
    }
}
