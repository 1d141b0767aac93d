/*
 * Static helpers that share no state beyond the application singleton. They cover network and
 * device queries, package and manifest lookups, market and share intents, asset and cached icon
 * loading, number and time formatting, and building the connection report that UncommitConnDao
 * stores. Most of them read from the system on each call. getConfigString layers the synced config
 * file over the manifest meta-data, which serves as the fallback whenever the file or key cannot
 * be read.
 */
package com.velvovia.vpn.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.model.ConnInfo;
import co.mellevel.lib.model.Host;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.Span;
import co.mellevel.lib.vpn.VpnManager;

import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.apps.AppInfo;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.apps.TimeWindow;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

public class AppUtils {
    /**
     * One day in milliseconds, 86,400,000, used for the usage query window and the expiry check.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static NetworkInfo activeNetwork(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // True only when the network is connected and of Wi-Fi type; no active network counts as
        // not Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Returns the type name Android reports, such as WIFI or MOBILE, or none without an active
        // network.
        return info == null ? "none" : info.getTypeName();
    }

    public static String getCountryCode(Context context) {
        return Locale.getDefault().getCountry();
    }

    public static String getLanguage(Context context) {
        return Locale.getDefault().getLanguage();
    }

    public static String getAndroidId() {
        // Reads the per-device id from the system settings through the application instance rather
        // than a passed context.
        return Settings.Secure.getString(VpnApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isSystemRooted() {
        // Only these two paths for an su binary are checked.
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
    }

    /**
     * The device's total received and sent bytes.
     */
    public static long[] getTrafficBytes() {
        // Index 0 holds bytes received and index 1 bytes sent since boot; TrafficStats gives
        // UNSUPPORTED where the device cannot count.
        return new long[]{TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes()};
    }

    /**
     * The app in front, or "" when it cannot be told (from Android 5 this needs usage access).
     */
    public static String getForegroundPackage() {
        Context context = VpnApplication.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Before Lollipop, the top entry of the running task list names the app in front.
            return am.getRunningTasks(1).get(0).topActivity.getPackageName();
        }
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService("usagestats");
        long now = System.currentTimeMillis();
        String pkg = "";
        long last = 0;
        // Among the apps used in the last day, the one with the latest last-used time wins; a null
        // or empty result leaves the empty string.
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - DAY, now);
        if (stats != null) {
            for (UsageStats item : stats) {
                if (item.getLastTimeUsed() > last) {
                    last = item.getLastTimeUsed();
                    pkg = item.getPackageName();
                }
            }
        }
        return pkg;
    }

    public static String getAppPackageName() {
        return VpnApplication.getInstance().getPackageName();
    }

    public static String getVersionName(Context context) {
        try {
            // An unknown package gives empty text rather than an exception, just as the version
            // code gives 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * A meta-data value of the manifest, or null.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Values are turned into text with String.valueOf, so a number in the manifest comes
            // back as its digits; a missing key or a missing meta-data bundle gives null.
            return info.metaData == null || !info.metaData.containsKey(key) ? null : String.valueOf(info.metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * A value of the synced config file (a JSON object); the manifest meta-data when it has none.
     */
    public static String getConfigString(Context context, String key) {
        try {
            // A missing file, invalid JSON or a missing key all throw, and any exception sends the
            // lookup to the manifest.
            return new JSONObject(FileUtils.readString(VpnApplication.getFilesPath(Constants.configFile), "UTF-8")).getString(key);
        } catch (Exception e) {
            return getMetaData(context, key);
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void openMarket(Context context, String packageName) {
        // NEW_TASK lets a non-activity context start the intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles market links, the same intent opens the store web page instead.
            context.startActivity(intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static String getShareLink(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public static Intent getShareIntent(Context context) {
        // The shared text is the app name, a space, and then its store link.
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, getAppName(context))
                .putExtra(Intent.EXTRA_TEXT, getAppName(context) + " " + getShareLink(context));
    }

    /**
     * The first Google account's name, or "".
     */
    public static String getEmail(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        // An empty array, meaning no Google account on the device, gives empty text.
        return accounts.length > 0 ? accounts[0].name : "";
    }

    public static Intent getWifiSettingsIntent() {
        return new Intent(Settings.ACTION_WIFI_SETTINGS);
    }

    public static Intent getMobileDataSettingsIntent() {
        return new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
    }

    public static String readAsset(String name) throws IOException {
        // The \A delimiter matches only the start of input, so a single next call returns the
        // whole asset.
        Scanner in = new Scanner(VpnApplication.getInstance().getAssets().open(name), "UTF-8").useDelimiter("\\A");
        try {
            // An empty asset has no token and gives empty text.
            return in.hasNext() ? in.next() : "";
        } finally {
            in.close();
        }
    }

    public static BitmapDrawable getAssetDrawable(Context context, String path) throws IOException {
        InputStream in = context.getAssets().open(path);
        try {
            return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
        } finally {
            // The stream is closed even when decoding throws.
            in.close();
        }
    }

    /**
     * The icon that PopAppsThread saved for this URL, or null.
     */
    public static Drawable loadCachedIcon(Context context, String url) {
        if (TextUtils.isEmpty(url)) return null;
        // The cache file name comes from the URL through FileUtils.urlToFileName, so the same URL
        // maps to the same file.
        String path = VpnApplication.getCachePath(FileUtils.urlToFileName(url, true));
        // Returns null when the file is missing or is a directory.
        return new File(path).isFile() ? new BitmapDrawable(context.getResources(), path) : null;
    }

    public static boolean isToday(long time) {
        return DateUtils.isToday(time);
    }

    /**
     * Whether a day has passed since the given time.
     */
    public static boolean isTimeExpired(long time) {
        // The test is strictly more than one day, so exactly 24 hours after time is not yet
        // expired.
        return System.currentTimeMillis() - time > DAY;
    }

    public static String formatBytes(long bytes) {
        // Each tier divides by its unit: 1536 gives 1.5 KB, 5,242,880 gives 5.0 MB, and 1 GiB and
        // above use two decimals.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024f);
        if (bytes < 1024 * 1024 * 1024) return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024));
        return String.format(Locale.US, "%.2f GB", bytes / (1024f * 1024 * 1024));
    }

    public static String formatTime(long time) {
        // Formats with the device locale and time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /**
     * Remaining seconds as "N days", or "N hours" under a day.
     */
    public static String formatRemainTime(Context context, long seconds) {
        long days = seconds / (24 * 3600);
        // Whole units, rounded down: 90,000 seconds gives 1 days and 7,199 gives 1 hours; under an
        // hour shows 0 hours.
        return days > 0 ? days + " days" : (seconds / 3600) + " hours";
    }

    public static String formatPrice(String micros) {
        // Converts micro units to two decimals, so 990000 gives 0.99; text that is not a whole
        // number throws NumberFormatException.
        return String.format(Locale.US, "%.2f", Long.parseLong(micros) / 1000000.0);
    }

    public static float clamp(float value, float min, float max) {
        // Assumes min is not above max; a value below min returns min, and a value above max
        // returns max.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A text size scaled to the screen width, taking 360dp as the reference.
     */
    public static int adjustTextSize(int size) {
        Resources res = Resources.getSystem();
        // The factor is the screen width in dp over 360. At density 3, 1080 pixels is 360dp and
        // leaves 16 as 16, while 1440 pixels is 480dp and turns 16 into 21.
        return Math.round(size * res.getDisplayMetrics().widthPixels / (360f * res.getDisplayMetrics().density));
    }

    public static ConnInfo buildConnReport(Context context, Host host, long connectTime) {
        ConnInfo info = new ConnInfo();
        info.versionName = getVersionName(context);
        // The channel comes from this manifest meta-data key and is null when the key is absent.
        info.channelName = getMetaData(context, "UMENG_CHANNEL");
        // Without a session, the uid, token and user id keep their ConnInfo defaults.
        if (GlobalState.session != null) {
            info.uid = GlobalState.session.uid;
            info.token = GlobalState.session.token;
            info.userId = GlobalState.session.userId;
        }
        info.userCountry = getCountryCode(context);
        info.systemLanguage = getLanguage(context);
        info.host = host.address;
        // Each connected port overwrites the previous one, so the last connected port in the list
        // is reported; with none connected, port and protocal are left as ConnInfo sets them.
        for (Port port : host.getPorts()) {
            if (port.connected) {
                info.port = port.port;
                info.protocal = port.protocol;
            }
        }
        info.isWifi = isWifi(context);
        // connectTime is also half of the key that deleteByUserId matches, together with the user
        // id.
        info.connectTime = connectTime;
        return info;
    }

    /**
     * Keeps the remaining traffic and time of a bonus result.
     */
    public static void saveTimeWindow(TimeWindow window) {
        // Only the remaining traffic and time are stored; the reward fields are dropped.
        Constants.setRemainInfo(new Span(window.remainTraffic, window.remainTime));
    }

    /**
     * Updates the names of the installed apps from the system.
     */
    public static void refreshApps(List<AppInfo> apps) {
        PackageManager pm = VpnApplication.getInstance().getPackageManager();
        for (AppInfo app : apps) {
            try {
                // An app that is no longer installed keeps its previous name.
                app.appName = pm.getApplicationInfo(app.packageName, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
    }

    public static boolean hasPendingLaunch() {
        // A null or empty pending package both mean nothing is waiting.
        return !TextUtils.isEmpty(Constants.pendingLaunchPackage);
    }

    /**
     * Whether a torrent client is running, which the VPN does not carry.
     */
    public static boolean isP2pRunning() {
        ActivityManager am = (ActivityManager) VpnApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Any process whose name contains torrent counts; a null process list gives false.
                if (process.processName.contains("torrent")) return true;
            }
        }
        return false;
    }

    /**
     * Whether the VPN is up on a free account whose traffic is used up.
     */
    public static boolean shouldStopVpn() {
        return VpnManager.isConnected() && Constants.isTrafficUsedUp();
    }
}
