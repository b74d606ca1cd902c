/*
 * Gives IAPManagerTest its fresh activity through launch. On its own, it runs one scripted store
 * session whose purchases are chosen on the command line.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part, as Android and the game's JS would. Android launches the
 * manifest's launcher activity; the JS lists the store, buys each id of -Dbuy (comma-separated)
 * and restores. Each line that reaches the engine's JS bridge is printed.
 * Run: mvn test -Dtest=Start -Dbuy=fingerdancing.diamond1,fingerdancing-week
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Launches the activity that the manifest declares as MAIN/LAUNCHER, as Android does. */
    static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // This is null when the manifest declares no launcher activity, and getComponent then
        // throws NullPointerException.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so AppActivity.onCreate has
        // run and IAPManager exists on return.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void run() throws Exception {
        launch();
        IAPManager.fetchAvailableProducts();
        // Without -Dbuy, the empty default splits into one empty id, which the check skips, as it
        // skips the gaps from doubled commas.
        for (String id : System.getProperty("buy", "").split(",")) {
            if (!id.isEmpty()) {
                IAPManager.purchase(id);
            }
        }
        IAPManager.restorePurchase();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            System.out.println(item.msg);
        }
    }
}
