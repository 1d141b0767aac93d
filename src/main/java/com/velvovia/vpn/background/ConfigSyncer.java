/*
 * Background thread that refreshes two cached text files in app storage: the config, through a
 * fallback chain, and the quest list. Each step has its own catch, so a failed config sync still
 * lets the quest fetch run, and all failures are swallowed without a trace.
 */
package com.velvovia.vpn.background;

import android.text.TextUtils;

import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.FileUtils;

import java.io.IOException;

import org.json.JSONException;

public class ConfigSyncer extends Thread {
    public ConfigSyncer() {
    }

    public void run() {
        try {
            syncConfig();
        } catch (Exception e) {
        }
        try {
            // The quest list that QuestActivity reads; when the fetch fails, the last copy stays.
            String quests = ServerApi.fetchText(Constants.configBaseUrl, Constants.KEY_QUESTS);
            FileUtils.writeString(VpnApplication.getFilesPath(Constants.KEY_QUESTS), quests, "UTF-8");
        } catch (Exception e) {
        }
    }

    private void syncConfig() throws IOException, JSONException {
        String jsonStr = null;
        try {
            jsonStr = ServerApi.fetchText(Constants.baseUrl, Constants.configFile);
        } catch (Exception e) {
            try {
                jsonStr = FileUtils.readString(VpnApplication.getFilesPath(Constants.configFile), "UTF-8");
            } catch (Exception e2) {
            }
        }
        // Only an exception falls back to the cached file. A server reply that is an empty string
        // skips the cache and goes straight to the bundled asset. Whatever text wins is written
        // back, so the cache is rewritten even when it was the source.
        if (TextUtils.isEmpty(jsonStr)) {
            jsonStr = AppUtils.readAsset(Constants.configFile);
        }

        if (!TextUtils.isEmpty(jsonStr)) {
            FileUtils.writeString(VpnApplication.getFilesPath(Constants.configFile), jsonStr, "UTF-8");
        }
    }
}
