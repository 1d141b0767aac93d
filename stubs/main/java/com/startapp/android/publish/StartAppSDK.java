// Stand-in for StartApp's StartAppSDK: there is no StartApp account to start here.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
    public static void init(Context context, String accountId, String appId, boolean returnAds) {
    }
}
