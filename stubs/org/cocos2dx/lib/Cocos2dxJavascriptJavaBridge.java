// Stand-in for the Cocos2d-x engine's Java-to-JS bridge: there is no JS engine here,
// so each line that would be evaluated is written to the log under TAG.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    /**
     * Any thread works here, while Cocos2d-x needs the GL thread.
     */
    public static void evalString(String value) {
        Log.i(TAG, value);
    }
}
