/*
 * Loads the ad-apps JSON on a worker thread and posts the raw text to a MessageCallback through
 * the handler the caller supplies. The remote config is tried first, and the bundled asset is read
 * only when that fetch throws. The shared Constants.apkInfo is refreshed from the application
 * context before each load.
 */
package com.velvovia.vpn.background;

import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;

import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.apps.ApkInfo;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.callback.MessageCallback;
import com.velvovia.vpn.ui.AppUtils;

public class AdAppsThread extends Thread {
    private Handler handler;
    private MessageCallback listener;
    private String adAppsJson;
    private Runnable onLoadedRunnable = new Runnable() {
        @Override
        public void run() {
            // The callback is called without a null check, so it must be set. It receives whatever
            // adAppsJson holds, including a fetch result that was empty but did not throw.
            listener.onMessage(adAppsJson);
        }
    };

    public AdAppsThread(Handler handler, MessageCallback listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void run() {
        Constants.apkInfo = ApkInfo.fromContext(VpnApplication.getInstance());
        try {
            // If the asset read also throws, the exception leaves loadAdApps, is printed here, and
            // nothing is posted.
            loadAdApps();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAdApps() throws IOException {
        try {
            adAppsJson = ServerApi.fetchText(Constants.configBaseUrl, "ad_apps.json");
        } catch (Exception e) {
            // adAppsJson is only ever set by the fetch above, so on a new instance it is still
            // empty here and the asset is read.
            if (TextUtils.isEmpty(adAppsJson)) {
                adAppsJson = AppUtils.readAsset("ad_apps.json");
            }
        }
        handler.post(onLoadedRunnable);
    }
}
