/*
 * Shows a list of reward quests: built-in rate, share and optional Google-like rows, remote
 * install quests read from a file or from preferences, and a native ad row. Tapping a built-in
 * quest opens the store or a share chooser and sets a clicked flag. onStop turns that flag into a
 * pending flag, and the next onStart starts the matching account sync, whose callback saves the
 * returned time window and shows a toast. Install quests record a click time in
 * download_quest.json. When a listed package later turns up installed, the quest parsing drops its
 * row and, if no earned mark exists, requests the reward.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.mellevel.lib.vpn.VpnManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.velvovia.vpn.adapter.QuestAdapter;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.apps.QuestItem;
import com.velvovia.vpn.apps.TimeWindow;
import com.velvovia.vpn.background.AccountSyncThread;
import com.velvovia.vpn.service.CheckP2pService;
import com.velvovia.vpn.ui.AnalyticsHelper;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.FileUtils;
import com.stats.agent.StatsReporter;
import com.umeng.analytics.MobclickAgent;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The quest list page.
 */

public class QuestActivity extends HorizontalActivity {
    public static final String TAG = QuestActivity.class.getSimpleName();

    /**
     * Static so the ad and the cached ad row outlive this instance; onDestroy clears the ad state.
     */
    private static NativeAd nativeAd;
    /**
     * Set by AdCallback; loadQuests re-inserts it after each setItems call, so a rebuilt list
     * still shows the ad row.
     */
    private static QuestItem pendingAdItem;
    private QuestAdapter adapter;
    /**
     * Listener shared by the share, rate, "googleLike" and ad-click rewards.
     */
    private AccountSyncThread.AccountListener rewardCallback = new AccountSyncThread.AccountListener() {
        @Override
        public void onAccountUpdated(TimeWindow window) {
            grantReward(window);
        }
    };

    private ListView listView;

    /**
     * Set in onStop from the clicked flags and consumed by the next onStart, which starts one
     * reward sync for the first flag set, in the order share, rating, googleLike.
     */
    private boolean sharePending;
    private boolean ratingPending;
    private boolean googleLikePending;

    /**
     * Set when the user is sent to the share chooser or the store; onStop converts at most one of
     * them, in the same order, into a pending flag.
     */
    private boolean shareClicked;
    private boolean ratingClicked;
    private boolean googleLikeClicked;

    /**
     * When true, loadQuests leaves out the rate or googleLike row; onStart reloads them from
     * preferences when no reward is pending.
     */
    private boolean ratingDone;
    private boolean googleLikeDone;
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.title_left_layout) {
                onBackPressed();
            }
        }
    };
    /**
     * Only type 0 rows react; the rate, share and googleLike keys go to their own handlers, and
     * any other key is handled as an install quest that opens its URL.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Set before the user is sent away from the page; onStart sets it back to false on
            // return.
            CheckP2pService.setLaunchBlocked(true);
            QuestItem item = (QuestItem) adapter.getItem(position);
            if (item != null) {
                if (item.type == 0) {
                    String key = item.key;
                    if ("rate".equals(key)) {
                        rate();
                    } else if ("share".equals(key)) {
                        share();
                    } else if ("googleLike".equals(key)) {
                        googleLike();
                    } else {
                        openQuest(item);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quest);
        initViews();
        adapter = new QuestAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // AdCallback inserts the ad row whenever loading succeeds or fails, which can be after the
        // list is already filled.
        loadNativeAd();
    }

    private void initViews() {
        TextView textTitle = (TextView) findViewById(R.id.textview_common_title);
        textTitle.setText(R.string.quest_title);
        View backView = findViewById(R.id.title_left_layout);
        backView.setOnClickListener(backClickListener);
        View rightView = findViewById(R.id.title_right_layout);
        rightView.setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.listViewQuests);
    }

    private void loadNativeAd() {
        // Replaces the shared static ad, so only the newest instance's listener receives load
        // results.
        nativeAd = new NativeAd(VpnApplication.getInstance(),
                AppUtils.getMetaData(VpnApplication.getInstance(), "AD_FACEBOOK_NATIVE_AD_PLACEMENT_ID"));
        nativeAd.setAdListener(new AdCallback());
        nativeAd.loadAd();
    }

    @Override
    protected void onStart() {
        super.onStart();
        CheckP2pService.setLaunchBlocked(false);
        // Reset on every start, so only a click made while this page is shown can reach onStop.
        googleLikeClicked = false;
        // Each branch starts one AccountSyncThread whose result reaches grantReward through
        // rewardCallback.
        if (sharePending) {
            sharePending = false;
            new AccountSyncThread("share_app", null, rewardCallback).start();
        } else if (ratingPending) {
            ratingPending = false;
            // Marked done before the sync returns; the preference written below keeps the rate row
            // hidden after the app restarts.
            ratingDone = true;
            new AccountSyncThread("rate_app", null, rewardCallback).start();
            VpnApplication.getPrefs().edit().putBoolean("rating_client", true).commit();
        } else if (googleLikePending) {
            googleLikePending = false;
            googleLikeDone = true;
            new AccountSyncThread("click_app", null, rewardCallback).start();
            VpnApplication.getPrefs().edit().putBoolean("google_like_client", true).commit();
        } else {
            // No pending reward, so the done flags are reloaded from preferences, both defaulting
            // to false.
            ratingDone = VpnApplication.getPrefs().getBoolean("rating_client", false);
            googleLikeDone = VpnApplication.getPrefs().getBoolean("google_like_client", false);
        }
        // Runs on every start, so rows for finished quests and newly installed apps drop out.
        loadQuests();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs after the user has left for the chooser or store; the reward itself is only
        // requested in onStart, once the page is shown again.
        if (shareClicked) {
            shareClicked = false;
            sharePending = true;
            MobclickAgent.onEvent(this, "stat_1_0_0_user_share");
            StatsReporter.onEvent(this, "stat_1_0_0_user_share");
            AnalyticsHelper.sendEvent("category_v_2_5_0_user", "action_v_2_5_0_user_share", null);
        } else if (ratingClicked) {
            ratingClicked = false;
            ratingPending = true;
            MobclickAgent.onEvent(this, "stat_1_0_0_user_rating");
            StatsReporter.onEvent(this, "stat_1_0_0_user_rating");
            AnalyticsHelper.sendEvent("category_v_2_5_0_user", "action_v_2_5_0_user_rating", null);
        } else if (googleLikeClicked) {
            googleLikeClicked = false;
            googleLikePending = true;
        }
    }

    /**
     * Any read or parse failure, including a missing file, yields an empty object, so callers
     * never get null.
     */
    private JSONObject readQuestFile() {
        JSONObject content;
        try {
            String file = VpnApplication.getFilesPath("download_quest.json");
            content = new JSONObject(FileUtils.readString(file, "UTF-8"));
        } catch (Throwable ignored) {
            content = new JSONObject();
        }
        return content;
    }

    /**
     * Write errors are only printed; callers carry on as if the state was saved.
     */
    private void writeQuestFile(JSONObject object) {
        try {
            String file = VpnApplication.getFilesPath("download_quest.json");
            FileUtils.writeString(file, object.toString(), "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Built-in rows come first: rate worth 200 unless done, share worth 20 always, and googleLike
     * worth 50 unless done and only when VpnManager enables it. Remote quests follow.
     */
    private void loadQuests() {
        List<QuestItem> items = new ArrayList<QuestItem>();
        try {
            if (!ratingDone) {
                QuestItem item = new QuestItem(0);
                item.key = "rate";
                item.packageName = "vpn.master.rate";
                item.title = getString(R.string.quest_rate_title);
                item.brief = getString(R.string.quest_rate_brief);
                item.amount = 200;
                items.add(item);
            }
            QuestItem item = new QuestItem(0);
            item.key = "share";
            item.packageName = "vpn.master.share";
            item.title = getString(R.string.quest_share_title);
            item.brief = getString(R.string.quest_share_brief);
            item.amount = 20;
            items.add(item);
            if (!googleLikeDone && VpnManager.isGoogleLikeEnabled()) {
                QuestItem googleLikeItem = new QuestItem(0);
                googleLikeItem.key = "googleLike";
                googleLikeItem.packageName = "vpn.master.google.like";
                googleLikeItem.title = getString(R.string.quest_google_like_title);
                googleLikeItem.brief = getString(R.string.quest_google_like_brief);
                googleLikeItem.amount = 50;
                items.add(googleLikeItem);
            }
            String file = VpnApplication.getFilesPath(Constants.KEY_QUESTS);
            // File content wins; a missing or empty file falls back to the string saved in
            // preferences under the same key.
            String content = new File(file).exists() ? FileUtils.readString(file, "UTF-8") : null;
            if (TextUtils.isEmpty(content)) {
                content = VpnApplication.getPrefs().getString(Constants.KEY_QUESTS, null);
            }
            items.addAll(parseQuests(content));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        adapter.setItems(items);
        if (pendingAdItem != null) {
            insertAdItem(pendingAdItem);
        }
    }

    /**
     * Expects an object with an "all" array and optional arrays keyed by upper-case country code;
     * a missing "all" throws JSONException up to loadQuests. A country entry whose app equals an
     * existing packageName replaces that row in place, otherwise it is appended. For example, all
     * = [A, B] and US = [B', C] gives [A, B', C] on a US device.
     */
    private List<QuestItem> parseQuests(String content) throws JSONException {
        List<QuestItem> items = new ArrayList<>();
        if (TextUtils.isEmpty(content)) {
            return items;
        }
        JSONObject object = new JSONObject(content);
        // Quests for all countries.
        JSONArray all = object.getJSONArray("all");
        for (int i = 0; i < all.length(); i++) {
            JSONObject j = all.getJSONObject(i);
            QuestItem item = QuestItem.fromJson(j);
            items.add(item);
        }
        // Country specific.
        String country = AppUtils.getCountryCode(this);
        // Locale.US keeps the upper-casing independent of the device language.
        JSONArray array = object.optJSONArray(country.toUpperCase(Locale.US));
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject j = array.getJSONObject(i);
                String name = j.getString("app");
                boolean replaced = false;
                for (int k = 0; k < items.size(); k++) {
                    QuestItem item = items.get(k);
                    if (item.packageName.equals(name)) {
                        items.set(k, QuestItem.fromJson(j));
                        replaced = true;
                        break;
                    }
                }
                if (!replaced) {
                    items.add(QuestItem.fromJson(j));
                }
            }
        }
        // Read once here and written back after the loop, even when nothing changed.
        JSONObject questObj = readQuestFile();
        // Remove apps that are already installed.
        Iterator<QuestItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            QuestItem item = iterator.next();
            // Installed apps lose their row whatever their state. The reward is only requested
            // when download_quest.json has an entry for the package, which openQuest creates, and
            // that entry has no earned value.
            if (AppUtils.isAppInstalled(this, item.packageName)) {
                iterator.remove();
                JSONObject j = questObj.optJSONObject(item.packageName);
                if (j != null) {
                    if (j.isNull("earned")) {
                        // Quest reward not granted.
                        RewardCallback callback = new RewardCallback(item.packageName);
                        Map<String, Object> data = new HashMap<String, Object>();
                        data.put("ad_id", "download://" + item.packageName);
                        data.put("amount", item.amount);
                        new AccountSyncThread("spend_point", data, callback).start();
                        MobclickAgent.onEvent(this, "stat_2_0_0_install_app", item.packageName);
                        StatsReporter.onEvent(this, "stat_2_0_0_install_app", item.packageName);
                        AnalyticsHelper.sendEvent("category_v_2_5_0_app", "action_v_2_5_0_app_install", null);
                    }
                }
            } else if (TextUtils.isEmpty(item.brief)) {
                item.brief = getString(R.string.quest_brief);
            }
        }
        writeQuestFile(questObj);
        return items;
    }

    /**
     * A null window does nothing. A positive rewardBytes is shown in whole MB, e.g. 3145728 /
     * 1048576 = 3. Otherwise a positive rewardTime is shown in whole hours, e.g. 7200 / 3600 = 2.
     * Integer division truncates.
     */
    private void grantReward(TimeWindow timeWindow) {
        if (timeWindow != null) {
            // Saved before any toast, even when neither reward field is positive.
            AppUtils.saveTimeWindow(timeWindow);
            if (timeWindow.rewardBytes > 0) {
                long mb = timeWindow.rewardBytes / (1024 * 1024);
                Toast.makeText(this, getString(R.string.main_ad_bonus_bytes, mb), Toast.LENGTH_LONG).show();
            } else if (timeWindow.rewardTime > 0) {
                long hours = timeWindow.rewardTime / 3600;
                Toast.makeText(this, getString(R.string.main_ad_bonus_time, hours), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.main_ad_bonus_out), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void share() {
        startActivity(Intent.createChooser(AppUtils.getShareIntent(this),
                getString(R.string.settings_share)));
        // onStop turns this flag into a pending share reward.
        shareClicked = true;
    }

    private void rate() {
        // Does nothing once the rating reward has been recorded in preferences.
        if (!VpnApplication.getPrefs().getBoolean("rating_client", false)) {
            AppUtils.openMarket(this, getPackageName());
            ratingClicked = true;
        }
    }

    /**
     * Opens the same store page as rate, but no preference check guards it.
     */
    private void googleLike() {
        AppUtils.openMarket(this, getPackageName());
        googleLikeClicked = true;
    }

    /**
     * If building or starting the view intent throws, the catch skips recording the click time and
     * the analytics events.
     */
    private void openQuest(QuestItem quest) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(quest.url));
            startActivity(intent);
            JSONObject j = readQuestFile();
            JSONObject o = j.optJSONObject(quest.packageName);
            if (o == null) {
                o = new JSONObject();
            }
            // The click entry is what parseQuests later requires before it requests the install
            // reward.
            o.put("clicked", System.currentTimeMillis());
            j.put(quest.packageName, o);
            writeQuestFile(j);
            MobclickAgent.onEvent(this, "stat_2_0_0_download_app", quest.packageName);
            StatsReporter.onEvent(this, "stat_2_0_0_download_app", quest.packageName);
            AnalyticsHelper.sendEvent("category_v_2_5_0_app", "action_v_2_5_0_app_download", null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the ad at position 2, the third row, or at the end of a shorter list; for example, a
     * list with 1 row gets the ad at position 1.
     */
    private void insertAdItem(QuestItem item) {
        int count = adapter.getCount();
        if (count >= 2) {
            adapter.addItem(item, 2);
        } else {
            adapter.addItem(item, count);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared static ad state, so a later instance does not inherit this page's ad.
        pendingAdItem = null;
        if (nativeAd != null) {
            nativeAd.unregisterView();
            nativeAd.setAdListener(null);
            nativeAd = null;
        }
    }

    /**
     * Handles the spend_point result for one package. It grants the reward and stores an earned
     * time under that package's entry, which stops parseQuests from requesting the reward again.
     */
    private class RewardCallback implements AccountSyncThread.AccountListener {
        private String questId;

        public RewardCallback(String quest) {
            questId = quest;
        }

        @Override
        public void onAccountUpdated(TimeWindow window) {
            grantReward(window);
            JSONObject j = readQuestFile();
            try {
                JSONObject o = j.optJSONObject(questId);
                if (o == null) {
                    o = new JSONObject();
                }
                o.put("earned", System.currentTimeMillis());
            } catch (Throwable e) {
                e.printStackTrace();
            }
            writeQuestFile(j);
        }
    }

    /**
     * Each result inserts a row into the list and records it in pendingAdItem, so loadQuests can
     * put it back after a rebuild.
     */
    private class AdCallback implements AdListener {
        @Override
        public void onError(Ad ad, AdError adError) {
            // On a load error, the ad row cached in Constants from an earlier successful load is
            // shown instead, if there is one.
            if (adError != null) {
                if (Constants.nativeAdItem != null) {
                    insertAdItem(Constants.nativeAdItem);
                    pendingAdItem = Constants.nativeAdItem;
                }
            }
            MobclickAgent.onEvent(VpnApplication.getInstance(),
                    "stat_3_0_0_facebook_native_ad_load_failed");
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Ignores results for an ad that is no longer the current static instance.
            if (ad == nativeAd) {
                QuestItem item = QuestItem.fromNativeAd(QuestActivity.this, nativeAd);
                insertAdItem(item);
                Constants.nativeAdItem = item;
                pendingAdItem = item;
                MobclickAgent.onEvent(VpnApplication.getInstance(),
                        "stat_3_0_0_facebook_native_ad_load_succeed");
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            // The click reward is requested unless AppUtils.isToday accepts the saved stamp. The
            // stamp is updated on every click.
            nativeAd.unregisterView();
            if (!AppUtils.isToday(VpnApplication.getPrefs()
                    .getLong("native_ad_click_time_stamp", 0))) {
                new AccountSyncThread("click_ad", null, rewardCallback).start();
            }
            VpnApplication.getPrefs().edit()
                    .putLong("native_ad_click_time_stamp", System.currentTimeMillis())
                    .commit();
            MobclickAgent.onEvent(VpnApplication.getInstance(),
                    "stat_3_0_0_facebook_native_ad_clicked");
        }
    }
}
