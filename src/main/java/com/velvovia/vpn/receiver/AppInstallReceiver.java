/*
 * Rewards the install of the pending promoted app. When an added package matches VpnAdManager's
 * pending ad, it drops that package from the cached ad list, saves the list, logs an analytics
 * event and starts an AccountSyncThread; any install while waitingForInstall is set also starts
 * one. The account listener then either shows a bonus notification, calls the static
 * InstallCallback and clears the flag, or saves the returned time window. The flag and the
 * callback are static, shared by all receiver instances, and set from outside through the two
 * static setters.
 */
package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.velvovia.vpn.ad.platform.vpn.VpnAdManager;
import com.velvovia.vpn.ad.platform.vpn.model.AdAppInfo;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.apps.TimeWindow;
import com.velvovia.vpn.background.AccountSyncThread;
import com.velvovia.vpn.connect.NotificationHelper;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.FileUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class AppInstallReceiver extends BroadcastReceiver {
    public static final String TAG = AppInstallReceiver.class.getSimpleName();
    /**
     * Static so that it outlives the receiver object, which may be a different one for each
     * broadcast; set by setWaitingForInstall, cleared by the listener or by the timer.
     */
    private static boolean waitingForInstall = false;
    private static InstallCallback installCallback;

    private VpnAdManager vpnAdManager;
    /**
     * Kept so that the listener, which runs later from the sync thread, can build the
     * notification.
     */
    private Context context;

    private AccountSyncThread.AccountListener accountListener = new AccountSyncThread.AccountListener() {
        @Override
        public void onAccountUpdated(TimeWindow timeWindow) {
            // While a bonus install is awaited, the account update leads to a notification instead
            // of a saved window; otherwise only the window is saved.
            if (waitingForInstall) {
                NotificationHelper helper = NotificationHelper.getInstance(context);
                helper.showBonusNotification();
                if (installCallback != null) {
                    installCallback.onInstalled();
                }
                waitingForInstall = false;
            } else {
                AppUtils.saveTimeWindow(timeWindow);
            }
        }
    };

    @Override
    public void onReceive(final Context context, Intent intent) {
        this.context = context;
        if (vpnAdManager == null) {
            vpnAdManager = VpnAdManager.getInstance(context);
        }
        AdAppInfo adApp = vpnAdManager.getPendingAd();
        // For PACKAGE_ADDED the data string has the form "package:<name>", so the contains check
        // does the matching: "package:com.example.app" contains "com.example.app".
        String data = intent.getDataString();
        // the pending ad app has just been installed
        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED") && adApp != null
                && !TextUtils.isEmpty(data) && (data.equals(adApp.packageName) || data.contains(adApp.packageName))) {
            removeInstalledApp(adApp);
            new AccountSyncThread("click_app", null, this.accountListener).start();
            MobclickAgent.onEvent(context, "stat_2_8_3_install_muslim_prayer");
        }
        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED") && waitingForInstall) {
            new AccountSyncThread("click_app", null, this.accountListener).start();
        }
    }

    private void removeInstalledApp(AdAppInfo adApp) {
        // Matches are collected first and removed afterwards, because removing inside the for-each
        // loop would throw ConcurrentModificationException; every entry with that package name
        // goes, duplicates included.
        if (Constants.adApps != null && Constants.adApps.size() > 0) {
            ArrayList<AdAppInfo> remove = new ArrayList<>();
            for (AdAppInfo item : Constants.adApps) {
                if (item.packageName.equals(adApp.packageName)) {
                    remove.add(item);
                }
            }
            Constants.adApps.removeAll(remove);
        }
        // Runs whether or not anything was removed, so the cache file is rewritten on every
        // matching install.
        FileUtils.saveList(Constants.adApps, Constants.adAppsCacheName);
    }

    public static void setWaitingForInstall(boolean waiting) {
        waitingForInstall = waiting;
        // Each call schedules its own reset after 20 minutes (1000 * 60 * 20 ms); an older timer
        // still clears a flag that was set again later. new Handler() needs a Looper on the
        // calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                waitingForInstall = false;
            }
        }, 1000 * 60 * 20);
    }

    public static void setInstallCallback(InstallCallback callback) {
        AppInstallReceiver.installCallback = callback;
    }

    public interface InstallCallback {
        void onInstalled();
    }
}
