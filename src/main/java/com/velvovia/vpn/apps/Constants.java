/*
 * Holds process-wide static state that the app classes read and assign directly, plus traffic sums
 * over dailyStats. baseUrl is fixed once at class load from ServerConfig, and configBaseUrl starts
 * as the same string.
 */
package com.velvovia.vpn.apps;

import co.mellevel.lib.device.ServerConfig;
import co.mellevel.lib.model.DailyStats;
import co.mellevel.lib.model.Span;

import com.velvovia.vpn.ad.platform.vpn.model.AdAppInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Shared state and the names of the files and URLs the app uses.
 */
public class Constants {
    public static String baseUrl = ServerConfig.getCurrentUrl() + "/";
    public static String configBaseUrl = baseUrl;
    public static String configFile = "config.json";
    public static final String SERVER_LIST_FILE = "servers.ser";
    public static final String vpnAdsFileName = "vpn_ads.ser";
    public static final String adAppsCacheName = "ad_apps.ser";
    public static final String launchRecordFile = "launch_records.ser";
    public static final String KEY_QUESTS = "quests.json";

    /**
     * Arrays.asList gives a fixed-size list, which is why AppInfo.loadApps copies it before use.
     */
    public static final List<AppInfo> DEFAULT_APPS = Arrays.asList(
            new AppInfo("com.google.android.youtube", "YouTube", "assets://icons/youtube.png"),
            new AppInfo("com.facebook.katana", "Facebook", "assets://icons/facebook.png"),
            new AppInfo("com.twitter.android", "Twitter", "assets://icons/twitter.png"));

    public static List<AppInfo> userApps;
    public static ArrayList<RecommendedApp> recommendedApps = new ArrayList<>();
    public static List<AppGroup> popAppGroups;
    public static ArrayList<AdAppInfo> adApps;
    public static ArrayList<AdAppInfo> vpnAds;
    public static ArrayList<ApkInfo> appList;
    /**
     * A LinkedHashSet keeps insertion order and, with LaunchRecord's packageName-based equals,
     * holds at most one record per package.
     */
    public static Collection<LaunchRecord> launchRecords = new LinkedHashSet<>();
    public static List<DailyStats> dailyStats;
    public static ApkInfo apkInfo;
    public static PromoInfo dailySignInfo;
    public static QuestItem nativeAdItem;
    public static String pendingLaunchPackage;
    private static Span remainInfo;

    public static long getTodayTraffic() {
        long total = 0;
        // dailyStats must be set before either sum is called; every entry whose isToday is true is
        // added.
        for (DailyStats day : dailyStats) {
            if (day.isToday()) total += day.totalBytes();
        }
        return total;
    }

    public static long getMonthTraffic() {
        Calendar now = Calendar.getInstance();
        // One Calendar is reused for every entry and set to that entry's date before the year and
        // month test.
        Calendar day = Calendar.getInstance();
        long total = 0;
        for (DailyStats stats : dailyStats) {
            day.setTime(stats.date);
            // Both year and month must match the current ones, so the same month in another year
            // is excluded.
            if (day.get(Calendar.YEAR) == now.get(Calendar.YEAR) && day.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
                total += stats.totalBytes();
            }
        }
        return total;
    }

    /**
     * start is the remaining traffic in bytes (-1 for unlimited), end the remaining time.
     */
    public static void setRemainInfo(Span span) {
        remainInfo = span;
    }

    public static boolean isTrafficUsedUp() {
        // False until setRemainInfo runs; only exactly 0 bytes left counts, so -1 for unlimited
        // never does.
        return remainInfo != null && remainInfo.start == 0;
    }
}
