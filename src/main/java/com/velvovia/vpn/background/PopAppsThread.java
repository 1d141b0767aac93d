/*
 * Loads the grouped list of popular apps for the user's country on a worker thread, stores it in
 * Constants.popAppGroups, caches the icons locally and then posts the listener on the given
 * handler. The JSON comes from the remote config, then from the copy saved in the files directory,
 * then from the bundled asset. A static running flag is set in start and cleared at the end of
 * run, so callers can check isRunning before starting another load. The JSON text is saved for the
 * next run only after it has been parsed.
 */
package com.velvovia.vpn.background;

import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import co.mellevel.lib.probe.SecureHttpClient;

import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.apps.AppGroup;
import com.velvovia.vpn.apps.AppInfo;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.FileUtils;

public class PopAppsThread extends Thread {
    /**
     * Shared by all instances. It is true from the moment start returns until run has posted the
     * listener.
     */
    private static boolean running = false;
    private PopAppsListener listener;
    private Handler handler;
    private Runnable onLoadedRunnable = new Runnable() {
        @Override
        public void run() {
            // The listener gets whatever Constants.popAppGroups holds when this runs, which after
            // a failed load is the value from before.
            listener.onPopAppsLoaded(Constants.popAppGroups);
        }
    };

    public static boolean isRunning() {
        return running;
    }

    public PopAppsThread(Handler handler, PopAppsListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            loadPopApps();
        } catch (Throwable tr) {
            // After a failure the listener is posted once, below, with the previous popApps.
        }

        // Posted whether or not loading succeeded.
        handler.post(onLoadedRunnable);
        running = false;
    }

    @Override
    public synchronized void start() {
        // Set here rather than in run, so isRunning already returns true when start returns,
        // before the new thread is scheduled.
        running = true;
        super.start();
    }

    private void loadPopApps() throws IOException, JSONException {
        String json = null;

        // remote first, then the cached copy, then the bundled default
        try {
            json = ServerApi.fetchText(Constants.configBaseUrl, "pop_apps.json");
        } catch (Exception e) {
            try {
                // The saved copy is read only when the remote fetch throws. If this read fails,
                // the error is swallowed and json stays null.
                json = FileUtils.readString(VpnApplication.getFilesPath("pop_apps.json"), "UTF-8");
            } catch (Exception e1) {
            }
        }

        // Also covers a remote fetch or a saved copy that comes back empty.
        if (TextUtils.isEmpty(json)) {
            json = AppUtils.readAsset("pop_apps.json");
        }

        // Uppercasing with Locale.US keeps the key lookup independent of the device locale; for
        // example, "us" becomes "US".
        String country = AppUtils.getCountryCode(VpnApplication.getInstance()).toUpperCase(Locale.US);
        JSONObject jsonObject = new JSONObject(json);
        if (jsonObject.has(country)) {
            Constants.popAppGroups = parsePopApps(jsonObject.getJSONArray(country));
        } else {
            // Countries without their own key use "all". If neither key exists, getJSONArray
            // throws, and popAppGroups and the saved file stay unchanged.
            Constants.popAppGroups = parsePopApps(jsonObject.getJSONArray("all"));
        }
        cacheAppIcons(Constants.popAppGroups);
        // Written only after parsing succeeded, so text that fails to parse never replaces the
        // saved copy.
        FileUtils.writeString(VpnApplication.getFilesPath("pop_apps.json"), json, "UTF-8");
    }

    private List<AppGroup> parsePopApps(JSONArray jsonArray) throws JSONException {
        List<AppGroup> popApps = new ArrayList<AppGroup>();
        if (jsonArray == null) {
            return popApps;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // name, apps, package_name and icon are required, and getString throws when one is
            // missing. url is optional, and optString returns an empty string when it is absent.
            String groupName = jsonObject.getString("name");
            JSONArray apps = jsonObject.getJSONArray("apps");
            List<AppInfo> appsList = new ArrayList<AppInfo>();
            for (int j = 0; j < apps.length(); j++) {
                JSONObject appObj = apps.getJSONObject(j);
                AppInfo app = new AppInfo();
                app.appName = appObj.getString("name");
                app.packageName = appObj.getString("package_name");
                app.iconUrl = appObj.getString("icon");
                app.downloadUrl = appObj.optString("url");
                appsList.add(app);
            }
            AppGroup appGroup = new AppGroup(groupName, appsList);
            popApps.add(appGroup);
        }
        return popApps;
    }

    private void cacheAppIcons(List<AppGroup> popApps) {
        for (AppGroup group : popApps) {
            for (AppInfo appInfo : group.apps) {
                // Pinned apps are skipped and keep their iconUrl.
                if (appInfo.pinned) continue;
                cacheIcon(appInfo);
            }
        }
    }

    private void cacheIcon(AppInfo app) {
        // An icon that already points to a local file is left alone.
        if (app.iconUrl.startsWith("file://")) return;

        try {
            // The cache file name is derived from the URL, so the same icon URL maps to the same
            // file and is downloaded only once.
            String path = VpnApplication.getCachePath(FileUtils.urlToFileName(app.iconUrl, true));
            if (!new File(path).exists()) {
                HttpEntity entity = SecureHttpClient.getInstance().getEntity(app.iconUrl, null);
                byte[] bytes = EntityUtils.toByteArray(entity);
                FileUtils.writeBytes(path, bytes);
            }
            // The URL is switched to the local file even when that file already existed. If the
            // download throws, the remote URL is kept.
            app.iconUrl = "file://" + path;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public interface PopAppsListener {
        void onPopAppsLoaded(List<AppGroup> popApps);
    }
}
