// Stand-in for the AppsFlyer SDK (1.x static API): install and launch tracking is only logged.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
    public static void sendTracking(Context context) {
        Log.i("AppsFlyerLib", "tracking " + context.getPackageName());
    }
}
