/*
 * Matches app clicks recorded in clicked_app.json against the apps now installed, and records how
 * long each install took. The click file maps package names to click times in milliseconds. Every
 * installed package is removed from it. A package not yet in installed_app.json gets its elapsed
 * time stored there and an install event logged. Both files are rewritten on each run that finds a
 * non-empty click record.
 */
package com.velvovia.vpn.background;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.FileUtils;

public class ClickedAppThread extends Thread {
    private Context context;

    public ClickedAppThread() {
        context = VpnApplication.getInstance();
    }

    @Override
    public void run() {
        try {
            reportInstalledApps();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    private void reportInstalledApps() throws IOException, JSONException {
        String clickedAppRecord = VpnApplication.getFilesPath("clicked_app.json");
        File clickedFile = new File(clickedAppRecord);
        // Without a click record there is nothing to match.
        if (!clickedFile.exists()) return;

        JSONObject jsonObject = new JSONObject(FileUtils.readString(clickedAppRecord, "UTF-8"));
        if (jsonObject.length() == 0) {
            return;
        }

        String installedAppRecord = VpnApplication.getFilesPath("installed_app.json");
        JSONObject installedApps;
        File installedFile = new File(installedAppRecord);
        if (installedFile.exists()) {
            installedApps = new JSONObject(FileUtils.readString(installedAppRecord, "UTF-8"));
        } else {
            installedApps = new JSONObject();
        }

        List<String> installedPackages = new ArrayList<>();
        List<String> newInstalls = new ArrayList<>();
        for (int i = 0; i < jsonObject.length(); i++) {
            // The keys are fetched by index on every pass; the indexes stay stable because
            // jsonObject is not changed until after the loop.
            String packageName = jsonObject.names().getString(i);
            if (AppUtils.isAppInstalled(context, packageName)) {
                installedPackages.add(packageName);

                // A package already in installed_app.json is neither timed nor logged again, but
                // it is still removed from the click record below.
                if (!installedApps.has(packageName)) {
                    // time between the click and the detected install
                    long costTime = System.currentTimeMillis() - jsonObject.getLong(packageName);
                    installedApps.put(packageName, costTime);
                    newInstalls.add(packageName);
                }
            }
        }

        // Removal is deferred to this point because removing keys inside the loop would shift the
        // indexes that names() returns.
        for (String key : installedPackages) {
            jsonObject.remove(key);
        }
        FileUtils.writeString(clickedAppRecord, jsonObject.toString(), "UTF-8");
        FileUtils.writeString(installedAppRecord, installedApps.toString(), "UTF-8");

        // Events are logged only after both files are written, so if a write throws, nothing is
        // logged for this run.
        for (String packageName : newInstalls) {
            MobclickAgent.onEvent(context, "stat_1_5_1_promo_app_install", packageName);
            com.stats.agent.StatsReporter.onEvent(context, "stat_1_5_1_promo_app_install", packageName);
        }
    }
}
