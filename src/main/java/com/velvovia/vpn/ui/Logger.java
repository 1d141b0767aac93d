/*
 * Thin static wrappers that send debug and error messages to Android Log.
 */
package com.velvovia.vpn.ui;

import android.util.Log;

public class Logger {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
