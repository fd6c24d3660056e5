// Stand-in for the JPush client SDK (not served here). Push is a service of its own that is not
// rebuilt: this keeps the calls' state on the device side only and sends nothing.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    private static boolean debugMode;
    private static Context appContext;
    private static String alias;
    private static int aliasSequence;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Names this device for pushes addressed to the alias; sequence tags the request. */
    public static void setAlias(Context context, int sequence, String alias) {
        aliasSequence = sequence;
        JPushInterface.alias = alias;
    }

    /** Drops the device's alias, so pushes to it no longer reach this device. */
    public static void deleteAlias(Context context, int sequence) {
        aliasSequence = sequence;
        alias = null;
    }
}
