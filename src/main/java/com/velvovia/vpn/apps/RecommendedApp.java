package com.velvovia.vpn.apps;

import android.content.Context;
import android.os.Handler;

import com.velvovia.vpn.background.ServerApi;
import com.velvovia.vpn.callback.ListCallback;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An app the server recommends; a tap opens link (or the market) and reports to reportUrl.
 */
public class RecommendedApp extends AppInfo {
    public String link;
    public String reportUrl;
    public String params;
    public boolean paramsIsJson;

    /**
     * Fetches the supported apps into Constants.recommendedApps off the main thread, then hands
     * the list to the callback, if any, on the main thread. A failed fetch keeps the last list.
     */
    public static void load(Context context, final ListCallback callback) {
        final Handler handler = new Handler(context.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject apps = ServerApi.fetchAppList();
                    // A null reply leaves Constants.recommendedApps as it was.
                    if (apps != null) ServerApi.parseAppList(apps);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied on the worker thread, so the callback gets a fixed snapshot.
                final ArrayList<RecommendedApp> list = new ArrayList<>(Constants.recommendedApps);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main looper, so the callback may touch views.
                        if (callback != null) callback.onListLoaded(list);
                    }
                });
            }
        }.start();
    }
}
