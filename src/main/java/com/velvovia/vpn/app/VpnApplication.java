/*
 * Exposes the running Application through static accessors, so other classes get a Context, the
 * default SharedPreferences, file and cache paths and the tracker without being passed one. All of
 * these depend on onCreate having set the static fields, and onCreate also initializes the shared
 * ImageLoader with default settings.
 */
package com.velvovia.vpn.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velvovia.vpn.ui.AppUtils;

import java.io.File;

/**
 * The application: its one preference store, its file paths, and the analytics tracker.
 */
public class VpnApplication extends Application {
    public enum TrackerType {
        APP_TRACKER
    }

    private static VpnApplication instance;
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // The tracking ID is looked up by AppUtils.getMetaData under GA_TRACKING_ID.
        tracker = GoogleAnalytics.getInstance(this).newTracker(AppUtils.getMetaData(this, "GA_TRACKING_ID"));
    }

    public static VpnApplication getInstance() {
        return instance;
    }

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    public static String getFilesPath(String name) {
        // Plain concatenation: the name servers.ser gives <filesDir>/servers.ser, and nothing is
        // created on disk.
        return instance.getFilesDir() + File.separator + name;
    }

    public static String getCachePath(String name) {
        return instance.getCacheDir() + File.separator + name;
    }

    /**
     * The type argument is not used; every type gets the same tracker.
     */
    public static Tracker getTracker(TrackerType type) {
        return tracker;
    }
}
