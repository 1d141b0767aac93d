/*
 * Sets up the main screen: a pager with one main fragment, several analytics, update, feedback and
 * push services, background threads that load ad apps and pending apps, the CheckP2pService, and a
 * receiver for traffic and status broadcasts. Several checks compare a timestamp kept in shared
 * preferences with AppUtils.isToday and then store the current time: a launch event, a reset of
 * today's byte count, and a low-traffic dialog posted 2 s after each start. Back presses go to the
 * fragment first; otherwise the task moves to the background and an exit ad is shown. onDestroy
 * unregisters the receiver registered in onCreate.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import co.mellevel.lib.vpn.VpnManager;

import com.velvovia.vpn.ad.AdManager;
import com.velvovia.vpn.ad.AdShowThread;
import com.velvovia.vpn.adapter.FragmentAdapter;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.background.AdAppsThread;
import com.velvovia.vpn.background.ClickedAppThread;
import com.velvovia.vpn.background.PendingAppsThread;
import com.velvovia.vpn.background.ServerApi;
import com.velvovia.vpn.callback.MessageCallback;
import com.velvovia.vpn.fragment.BaseFragment;
import com.velvovia.vpn.fragment.MainFragment;
import com.velvovia.vpn.receiver.TrafficStatsReceiver;
import com.velvovia.vpn.service.CheckP2pService;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.DialogHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity {
    public static final String TAG = MainActivity.class.getSimpleName();

    private ViewPager viewPager;

    private ArrayList<BaseFragment> fragments;
    private BaseFragment currentFragment;

    private FragmentAdapter pagerAdapter;

    private Handler handler;

    private FeedbackAgent feedbackAgent;

    private TrafficStatsReceiver trafficReceiver;
    private boolean receiverRegistered;
    private boolean firstLaunch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        recordLaunchStats();
        initThirdPartySdks(savedInstanceState);

        handler = new Handler();

        initViews();

        new AdAppsThread(handler, adAppsCallback).start();

        new PendingAppsThread(handler).start();

        startService(new Intent(this, CheckP2pService.class));

        registerTrafficReceiver();

        updateByteCountTimestamp();
    }

    private void updateByteCountTimestamp() {
        // A missing key defaults to 0; because the timestamp is rewritten on every launch, the
        // reset runs only when isToday rejects the previous launch's time.
        if (!AppUtils.isToday(VpnApplication.getPrefs().getLong("clear_bytecount_timestamp", 0L)))
            VpnApplication.getPrefs().edit().putLong("total_byte_count_today", 0L).commit();

        VpnApplication.getPrefs().edit().putLong("clear_bytecount_timestamp", System.currentTimeMillis()).commit();
    }

    private void registerTrafficReceiver() {
        // The flag stops a second registration and tells onDestroy whether there is anything to
        // unregister.
        if (!receiverRegistered) {
            trafficReceiver = new TrafficStatsReceiver();

            final IntentFilter filter = new IntentFilter();
            filter.addAction("openvpn_broadcast_traffic");
            filter.addAction("openvpn_broadcast_status");

            registerReceiver(trafficReceiver, filter);

            receiverRegistered = true;
        }
    }

    private void recordLaunchStats() {
        // The event is sent only when isToday rejects the last stored launch time; the time is
        // stored afterwards in either case.
        if (!AppUtils.isToday(VpnApplication.getPrefs().getLong("launch_vpn_master", 0L))) {
            String country = AppUtils.getCountryCode(this);
            // An empty or null code is reported as the literal NULL, and codes are upper-cased, so
            // us becomes US.
            if (TextUtils.isEmpty(country))
                country = "NULL";

            Map<String, String> launchVpnMaster = new HashMap<>();
            launchVpnMaster.put("country", country.toUpperCase());

            MobclickAgent.onEvent(this, "stat_2_7_0_launch_vpn_master", launchVpnMaster);

            com.stats.agent.StatsReporter.onEvent(this, "stat_2_7_0_launch_vpn_master", null, launchVpnMaster);
        }

        VpnApplication.getPrefs().edit().putLong("launch_vpn_master", System.currentTimeMillis()).commit();

        // Defaults to true when the key is absent; the field also holds back the low-traffic
        // dialog in checkRemainingTraffic.
        firstLaunch = VpnApplication.getPrefs().getBoolean("is_first_launch", true);

        if (firstLaunch) {
            MobclickAgent.onEvent(this, "stat_2_6_4_first_launch");

            com.stats.agent.StatsReporter.onEvent(this, "stat_2_6_4_first_launch");
        }
    }

    private MessageCallback adAppsCallback = new MessageCallback() {
        @Override
        public void onMessage(String message) {
            // Replaces the shared ad-app list with the list parsed from the thread's message.
            Constants.adApps = ServerApi.parseVpnAds(message);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        boolean launchedFromNotification = getIntent().getBooleanExtra("is_launched_from_notification", false);

        if (launchedFromNotification) {
            MobclickAgent.onEvent(this, "stat_3_0_0_notification_clicked",
                    VpnManager.isConnected() ? "connect" : "disconnect");
            // The extra is removed after reporting, so a later onStart with the same intent does
            // not report the click again.
            getIntent().removeExtra("is_launched_from_notification");
        }

        // Each start schedules one traffic check 2 s later on the handler created in onCreate.
        handler.postDelayed(trafficCheckTask, 2000);
    }

    private void initThirdPartySdks(Bundle savedInstanceState) {
        MobclickAgent.updateOnlineConfig(this);

        AdManager.init(this);

        AdManager.loadAds();

        com.appsflyer.AppsFlyerLib.sendTracking(getApplicationContext());

        // Update checks are limited to Wi-Fi before an update is requested.
        UmengUpdateAgent.setUpdateOnlyWifi(true);
        UmengUpdateAgent.update(this);

        feedbackAgent = new FeedbackAgent(this);
        feedbackAgent.sync();
        feedbackAgent.openFeedbackPush();

        PushAgent.getInstance(this).enable();

        new ClickedAppThread().start();
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        fragments = new ArrayList<BaseFragment>();

        // The only fragment is kept as currentFragment, which onBackPressed consults.
        currentFragment = new MainFragment();
        fragments.add(currentFragment);

        pagerAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
    }

    private Runnable trafficCheckTask = new Runnable() {
        @Override
        public void run() {
            checkRemainingTraffic();
        }
    };

    private void checkRemainingTraffic() {
        long remainingBytes = VpnApplication.getPrefs().getLong("remain_traffic", 0);

        // Integer division gives whole MiB: 52,428,800 bytes gives 50 and 1,048,575 bytes gives 0,
        // and both fall outside the dialog's range of 1 to 49.
        int remainingTraffic = (int) (remainingBytes / (1024 * 1024));

        long timeStamp = VpnApplication.getPrefs().getLong("remain_traffic_time_stamp", 0);

        // The timestamp is rewritten after every check, so the dialog needs isToday to reject the
        // previous check's time; it is never shown while firstLaunch is true.
        if (remainingTraffic > 0 && remainingTraffic < 50 && !AppUtils.isToday(timeStamp)) {
            if (!firstLaunch)
                showLowTrafficDialog();
        }

        VpnApplication.getPrefs().edit().putLong("remain_traffic_time_stamp", System.currentTimeMillis()).commit();
    }

    private void showLowTrafficDialog() {
        DialogHelper.showDialogWithNeutral(this, 4,
                getString(R.string.discinnect_warning_dialog_title),
                getString(R.string.traffic_low_dialog_message),
                getString(R.string.traffic_low_free_traffic),
                getString(R.string.traffic_low_buy),
                getString(R.string.traffic_low_remind_later),
                0,
                trafficDialogListener);
    }

    private DialogHelper.DialogCallback trafficDialogListener = new DialogHelper.DialogCallback() {
        @Override
        public void onPositive(int requestCode) {
            // Positive opens the quest screen, negative opens the VIP screen, and neutral only
            // reports the choice.
            Intent intent = new Intent(MainActivity.this, QuestActivity.class);
            startActivity(intent);

            MobclickAgent.onEvent(MainActivity.this, "stat_2_2_3_traffic_low", "free traffic");

            com.stats.agent.StatsReporter.onEvent(MainActivity.this, "stat_2_2_3_traffic_low", "free traffic");
        }

        @Override
        public void onNeutral(int requestCode) {
            MobclickAgent.onEvent(MainActivity.this, "stat_2_2_3_traffic_low", "remind later");

            com.stats.agent.StatsReporter.onEvent(MainActivity.this, "stat_2_2_3_traffic_low", "remind later");
        }

        @Override
        public void onNegative(int requestCode) {
            Intent intent = VipActivity.getLaunchIntent();
            startActivity(intent);

            MobclickAgent.onEvent(MainActivity.this, "stat_2_2_3_traffic_low", "buy traffic");

            com.stats.agent.StatsReporter.onEvent(MainActivity.this, "stat_2_2_3_traffic_low", "buy traffic");
        }
    };

    @Override
    public void onBackPressed() {
        // If the fragment consumes back, it handles the press. Otherwise the task goes to the background
        // instead of finishing, and an exit ad is shown.
        if (currentFragment.shouldHandleBack()) {
            currentFragment.handleBack();
        } else {
            moveTaskToBack(true);

            exitWithAd();
        }
    }

    private void exitWithAd() {
        // Ads are paused before the ad runnable is posted; with zero delay it runs on a later pass
        // of the main looper, after the task has moved back.
        AdManager.setPaused(true);
        handler.postDelayed(new AdShowThread(this), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters only what registerTrafficReceiver registered, since unregisterReceiver
        // throws for a receiver it does not know.
        if (receiverRegistered) {
            unregisterReceiver(trafficReceiver);
            receiverRegistered = false;
        }

        System.gc();
    }
}
