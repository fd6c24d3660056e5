// Stand-in for the JPush client SDK (not served here). Push is a service of its own that is not
// rebuilt: this keeps the calls' state on the device side only and sends nothing.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    private static boolean debugMode;
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }
}
