/*
 * Turns PackageManager data into ApkInfo records, either for this app alone or for every launcher
 * app except this one.
 */
package com.velvovia.vpn.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An installed app: id is its uid, as the forwarding strategies are looked up by uid.
 */
public class ApkInfo {
    public int id;
    public String packageName;
    public String name;
    public Drawable icon;

    /**
     * Copies uid, package name, label and icon; the label and icon are loaded from the
     * PackageManager for each app.
     */
    private static ApkInfo of(ApplicationInfo info, PackageManager pm) {
        ApkInfo apk = new ApkInfo();
        apk.id = info.uid;
        apk.packageName = info.packageName;
        apk.name = info.loadLabel(pm).toString();
        apk.icon = info.loadIcon(pm);
        return apk;
    }

    public static ApkInfo fromContext(Context context) {
        return of(context.getApplicationInfo(), context.getPackageManager());
    }

    /**
     * The launchable apps other than this one, each once.
     */
    public static ArrayList<ApkInfo> loadInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<ApkInfo> apps = new ArrayList<>();
        // seen is a list, so each contains check is linear in the number of packages found so far.
        ArrayList<String> seen = new ArrayList<>();
        // Adding this app's package first excludes it from the result.
        seen.add(context.getPackageName());
        for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
            ApplicationInfo info = ri.activityInfo.applicationInfo;
            // An app with several launcher activities comes back once per activity; only its first
            // match is added, in query order.
            if (!seen.contains(info.packageName)) {
                seen.add(info.packageName);
                apps.add(of(info, pm));
            }
        }
        return apps;
    }
}
