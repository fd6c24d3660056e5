// Stand-in for Umeng share's entry point (not served here). Sharing and sign-in go through platform
// apps that are not reachable here, so no platform flow is ever waiting for an activity result.
package com.umeng.socialize;

import android.content.Intent;
import android.content.Context;

public class UMShareAPI {
    /** Umeng common's UMConfigure.init looks for this field to tell a share library of 7.1.0 or later. */
    public static final boolean isZyb = true;

    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) instance = new UMShareAPI();
        return instance;
    }

    /** Hands a result back to the platform flow that started the activity; none is ever started here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
