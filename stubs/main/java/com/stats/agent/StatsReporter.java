// Stand-in for the second analytics agent (its SDK is not served): it logs each event.
package com.stats.agent;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class StatsReporter {
    private static final String TAG = "StatsReporter";

    public static void onEvent(Context context, String eventId) {
        onEvent(context, eventId, null, null);
    }

    public static void onEvent(Context context, String eventId, String label) {
        onEvent(context, eventId, label, null);
    }

    public static void onEvent(Context context, String eventId, String label, Map<String, String> values) {
        Log.i(TAG, eventId + (label != null ? " " + label : "") + (values != null ? " " + values : ""));
    }

    public static void onResume(Context context) {
        Log.i(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause " + context.getClass().getSimpleName());
    }
}
