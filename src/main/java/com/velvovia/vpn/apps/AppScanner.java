/*
 * Each scan runs on its own new thread and posts every update to the main thread through a
 * Handler, so listener calls run on the UI thread in the order posted, with onScanFinished last.
 * blocked is static, shared by all instances, and reset when a scan begins.
 */
package com.velvovia.vpn.apps;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velvovia.vpn.adapter.WebsiteAdapter;
import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.ui.AppUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Checks whether each website of the list can be reached, reporting each row's state
 * (1 checking, 2 reached, 0 failed) and at the end whether anything was reached. The system
 * property api.fixed.base, when set, is checked in place of each site.
 */
public class AppScanner {
    private static boolean blocked;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static boolean foundBlockedApps() {
        return blocked;
    }

    public void scan(final ScanListener listener) {
        new Thread() {
            @Override
            public void run() {
                List<ListItem> sites = WebsiteAdapter.getWebsites();
                boolean reached = false;
                blocked = false;
                for (int i = 0; i < sites.size(); i++) {
                    post(listener, i, 1);
                    String url = sites.get(i).url;
                    // An empty URL leaves nothing to fetch, so that row is judged by general
                    // network availability.
                    boolean ok = TextUtils.isEmpty(url) ? AppUtils.isNetworkAvailable(VpnApplication.getInstance()) : reach(url);
                    reached |= ok;
                    // reached becomes true if any row succeeds, and blocked if any row fails; with
                    // three sites where only the second works, both end true.
                    blocked |= !ok;
                    post(listener, i, ok ? 2 : 0);
                }
                final boolean hasTraffic = reached;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onScanFinished(hasTraffic);
                    }
                });
            }
        }.start();
    }

    private void post(final ScanListener listener, final int index, final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onItemStateChanged(index, state);
            }
        });
    }

    private static boolean reach(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("api.fixed.base", url)).openConnection();
            connection.setConnectTimeout(5000);
            // Connect and read may each wait 5 seconds, so one silent site can hold the loop for
            // about 10 seconds.
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            connection.disconnect();
            // Any HTTP status, even 404 or 500, counts as reached; getResponseCode's -1 for a
            // non-HTTP reply and every exception count as failure.
            return code > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public interface ScanListener {
        void onScanFinished(boolean hasTraffic);

        void onItemStateChanged(int index, int state);
    }
}
