/*
 * Describes an app tile and keeps the user's chosen tiles in the static Constants.userApps,
 * mirrored in user_apps.ser through FileUtils; loadApps or saveUserApps must set that list before
 * getAppList copies it.
 */
package com.velvovia.vpn.apps;

import android.content.Context;
import android.text.TextUtils;

import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.ui.FileUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * An app tile; the user's chosen apps are kept in a file.
 */
public class AppInfo implements Serializable {
    private static final String USER_APPS_FILE = "user_apps.ser";

    public String packageName;
    public String appName;
    public String iconUrl = "";
    public String downloadUrl;
    public int sortRank;
    public boolean pinned;

    public AppInfo() {
    }

    AppInfo(String packageName, String appName, String iconUrl) {
        this.packageName = packageName;
        this.appName = appName;
        this.iconUrl = iconUrl;
    }

    /**
     * The add tile sets no package name, so it cannot be removed.
     */
    public boolean isRemovable() {
        return !TextUtils.isEmpty(packageName);
    }

    /**
     * Fills Constants.userApps from the saved choice, or from the default apps when none is saved.
     */
    public static boolean loadApps(Context context, boolean reload) {
        if (reload || Constants.userApps == null) {
            List<AppInfo> apps = FileUtils.loadList(USER_APPS_FILE);
            // An empty file result counts as no choice and is replaced by a copy of the three
            // defaults; the copy is needed because Arrays.asList is fixed-size.
            Constants.userApps = apps.isEmpty() ? new ArrayList<>(Constants.DEFAULT_APPS) : apps;
        }
        // This can be false only when an in-memory list that is empty, for example one saved
        // empty, is reused without reload.
        return !Constants.userApps.isEmpty();
    }

    /**
     * The user's apps, then the recommended apps, then the "add" tile.
     */
    public static List<AppInfo> getAppList() {
        List<AppInfo> list = new ArrayList<>(Constants.userApps);
        list.addAll(Constants.recommendedApps);
        list.add(new AddAppItem());
        return list;
    }

    public static void saveUserApps(Context context, List<AppInfo> apps) {
        Constants.userApps = new ArrayList<>(apps);
        FileUtils.saveList(Constants.userApps, USER_APPS_FILE);
    }

    public static void clearUserApps(Context context) {
        new File(VpnApplication.getFilesPath(USER_APPS_FILE)).delete();
        Constants.userApps = null;
    }

    /**
     * Most launched first (by the given launch counts), then by name.
     */
    public static class AppComparator implements Comparator<AppInfo> {
        private JSONObject launchStats;

        public AppComparator() {
        }

        public AppComparator(JSONObject launchStats) {
            this.launchStats = launchStats;
        }

        @Override
        public int compare(AppInfo a, AppInfo b) {
            if (launchStats != null) {
                // optInt gives 0 for a missing package; b minus a puts higher counts first, e.g.
                // a=2 and b=5 give 3, so b sorts first.
                int diff = launchStats.optInt(b.packageName) - launchStats.optInt(a.packageName);
                if (diff != 0) return diff;
            }
            // String.valueOf turns a null name into the text null, so it sorts as that word
            // instead of throwing.
            return String.valueOf(a.appName).compareToIgnoreCase(String.valueOf(b.appName));
        }
    }
}
