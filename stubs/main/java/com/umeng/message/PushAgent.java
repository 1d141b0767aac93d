// Stand-in for Umeng push's PushAgent: there is no push service here; enabling it is only logged.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
    private static PushAgent instance;

    public static PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void enable() {
        Log.i("PushAgent", "enabled");
    }
}
