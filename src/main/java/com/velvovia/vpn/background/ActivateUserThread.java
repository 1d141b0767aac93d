/*
 * Activates the user with the VPN library on a worker thread and reports progress to an
 * ActivateListener on the main thread: onPrepared first, then either onActivated or onFailed.
 * Every outcome is also logged to the analytics reporters. If GlobalState already holds a session,
 * activation is skipped and onActivated is posted with null settings. While activation runs,
 * connectCallback reports a failed API connection together with the current server, the country
 * and the network type.
 */
package com.velvovia.vpn.background;

import android.content.Context;
import android.os.Handler;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import co.mellevel.lib.vpn.VpnManager;
import co.mellevel.lib.callback.Callback;
import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.model.Settings;

import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.ui.AnalyticsHelper;
import com.velvovia.vpn.ui.AppUtils;

public class ActivateUserThread extends Thread {
    private Context context;
    /**
     * Static, so each new instance overwrites this single field; connectCallback reads the value
     * through it.
     */
    private static VpnManager vpnApi;
    private ActivateListener listener;
    private Handler handler;
    private Settings settings;

    // reports a failed API connection
    private Callback connectCallback = new Callback() {
        @Override
        public void run() {
            String country = AppUtils.getCountryCode(VpnApplication.getInstance());
            String serverName = vpnApi.getCurrentServer();
            Map<String, String> params = new HashMap<>();
            params.put("server", serverName);
            params.put("country", country);
            // The boolean becomes the text "true" or "false" through string concatenation, because
            // the map only holds strings.
            params.put("isWifi", "" + AppUtils.isWifi(context));

            MobclickAgent.onEvent(VpnApplication.getInstance(), "stat_2_4_2_conn_api_failed", params);
            com.stats.agent.StatsReporter.onEvent(VpnApplication.getInstance(), "stat_2_4_2_conn_api_failed", null, params);
            AnalyticsHelper.trackEvent(params);
        }
    };

    public ActivateUserThread(ActivateListener listener) {
        this.listener = listener;
        this.context = VpnApplication.getInstance();
        vpnApi = VpnManager.getInstance(context);
        // Bound to the main looper, so every listener callback runs on the main thread no matter
        // which thread created this object.
        handler = new Handler(context.getMainLooper());
    }

    private Runnable notifyStartRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) listener.onPrepared();
        }
    };

    @Override
    public void run() {
        // Posted before activation starts, and on the same handler, so onPrepared is always queued
        // ahead of onActivated or onFailed.
        handler.post(notifyStartRunnable);
        activateUser();
    }

    private void activateUser() {
        // The network type is computed separately for each reporter call.
        MobclickAgent.onEvent(VpnApplication.getInstance(), "stat_2_6_5_activate_user",
                AppUtils.isWifi(context) ? "wifi" : "mobile");
        com.stats.agent.StatsReporter.onEvent(VpnApplication.getInstance(), "stat_2_6_5_activate_user",
                AppUtils.isWifi(context) ? "wifi" : "mobile");

        // An existing session skips activation; settings then stays null and onActivated
        // receives null.
        if (GlobalState.session == null) {
            // A null result counts as failure. The settings are kept only in this field and are
            // not written to GlobalState.session here.
            settings = vpnApi.activate(connectCallback);

            if (settings == null) handler.post(failedRunnable);
            else handler.post(activatedRunnable);
        } else {
            handler.post(activatedRunnable);
        }
    }

    private Runnable activatedRunnable = new Runnable() {
        @Override
        public void run() {
            MobclickAgent.onEvent(context, "stat_2_4_2_activate_user_successfully");
            com.stats.agent.StatsReporter.onEvent(context, "stat_2_4_2_activate_user_successfully");
            AnalyticsHelper.trackEvent("category_v_2_5_0_vpn_connect", "action_v_2_5_0_activate_successfully", null);
            // settings was written on the worker before this runnable was posted, so the listener
            // sees the activation result, or null when activation was skipped.
            if (listener != null) listener.onActivated(settings);
        }
    };
    private Runnable failedRunnable = new Runnable() {
        @Override
        public void run() {
            MobclickAgent.onEvent(context, "stat_2_4_2_activate_user_failed");
            com.stats.agent.StatsReporter.onEvent(context, "stat_2_4_2_activate_user_failed");
            AnalyticsHelper.trackEvent("category_v_2_5_0_vpn_connect", "action_v_2_5_0_activate_failed", null);
            if (listener != null) listener.onFailed();
        }
    };

    public interface ActivateListener {
        void onPrepared();

        void onActivated(Settings settings);

        void onFailed();
    }
}
