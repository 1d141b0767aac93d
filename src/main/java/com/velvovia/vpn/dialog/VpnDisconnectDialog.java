/*
 * Activity shown before disconnecting the VPN: Cancel closes it, and Disconnect stops the VPN and
 * then closes it. If a native ad is available, the user is not VIP and today's usage has reached a
 * traffic limit, it also shows the traffic balance (bytes earned from ads minus bytes used today)
 * and the ad. A click on the ad starts a timed check of the foreground app. If a browser is in
 * front, an account sync runs, and any reward it returns is stored and announced by a
 * notification, then animated into the balance and saved on the next onStart. If an app market is
 * in front, the activity waits for an install callback that refreshes the view.
 */
package com.velvovia.vpn.dialog;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.vpn.VpnManager;
import co.mellevel.lib.device.GlobalState;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvovia.vpn.ad.AdManager;
import com.velvovia.vpn.ad.NativeAd2;
import com.velvovia.vpn.ad.NativeAdManager;
import com.velvovia.vpn.ad.platform.FacebookNativePlatform;
import com.velvovia.vpn.app.BaseActivity;
import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.apps.TimeWindow;
import com.velvovia.vpn.background.AccountSyncThread;
import com.velvovia.vpn.connect.NotificationHelper;
import com.velvovia.vpn.receiver.AppInstallReceiver;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.view.ProgressView;
import com.umeng.analytics.MobclickAgent;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.util.List;

public class VpnDisconnectDialog extends BaseActivity {

    public static final String TAG = VpnDisconnectDialog.class.getSimpleName();

    private LinearLayout disconnectTitleLayout;
    private RelativeLayout dataLayout;
    private RelativeLayout largeAdLayout;
    private ImageView largeAdIcon;
    private TextView largeAdTitle;
    private RatingBar largeAdRating;
    private ImageView largeAdImage;
    private LinearLayout adLayout;
    private RelativeLayout smallAdLayout;
    private ImageView smallAdIcon;
    private TextView smallAdTitle;
    private RatingBar smallAdRating;
    private TextView smallAdDes;
    private TextView dataUsedText;
    private ProgressView progressView;
    private RelativeLayout adButtonLayout;
    private Button adButton;
    private LinearLayout progressBarLayout;
    private Button cancelButton;
    private Button disconnectButton;

    private VpnManager vpnManager;
    private ImageLoader imageLoader;
    private NativeAd2 nativeAd;
    /**
     * Total traffic granted by ads today, as persisted. It grows when a reward animation ends.
     */
    private long earnedBytes;
    private long totalBytesToday;
    /**
     * Earned minus used today. It is negative when usage has passed the grants, which turns the
     * text red and makes the progress bar fall.
     */
    private long remainingBytes;
    /**
     * Defaults to 30 MiB, which is 31,457,280 bytes; refreshAdView may replace it from online
     * config.
     */
    private long trafficLimit = 30 * 1024 * 1024L;
    private Handler handler;
    private float progress;
    private String adButtonText;
    /**
     * Milliseconds between the ad click and the foreground check, 5 seconds by default.
     */
    private long adCheckDelay = 5000;
    /**
     * Set when the check finds an app market in front. While it is true, onStart leaves the ad
     * view alone unless the ad is a FacebookNativePlatform.
     */
    private boolean appMarketShowing = false;
    /**
     * Reward returned by the sync but not yet animated. The next onStart uses it, and it is
     * cleared when its animation ends.
     */
    private TimeWindow pendingReward;
    private NotificationHelper notificationHelper;
    /**
     * Taken from a new intent's extra. It is cleared once a reward is shown or an app market is
     * detected.
     */
    private boolean fromNotification = false;

    private NativeAd2.NativeAdListener adListener = new NativeAd2.NativeAdListener() {
        @Override
        public void onAdClicked() {
            // read the delay of the app market check from online config
            try {
                // The config value is in seconds, so "8" gives 8000 ms. A missing or non-numeric
                // value throws, the exception is swallowed, and the previous delay is kept.
                adCheckDelay = Integer.parseInt(MobclickAgent.getConfigParams(VpnDisconnectDialog.this, "check_is_app_market_running_V_2.8.7")) * 1000L;
            } catch (Exception e) {
            }

            try {
                // The clicked ad is destroyed at click time; onStop later calls
                // NativeAdManager.loadAd.
                nativeAd.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Stays false until the delayed check decides what is in front.
            appMarketShowing = false;
            AdManager.onNativeAdClicked();
            showAdLoading(true);
            // checkRunnable runs after adCheckDelay on this activity's handler.
            handler.postDelayed(checkRunnable, adCheckDelay);
            MobclickAgent.onEvent(VpnDisconnectDialog.this, "stat_2_9_0_du_native_ad_clicked");
        }

        @Override
        public void onAdShown() {

        }

        @Override
        public void onAdClosed() {

        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons finish the activity, and only the Disconnect button stops the VPN
            // first.
            if (v.getId() == R.id.disconnect_button) {
                vpnManager.disconnect();
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disconnect_dialog);

        // Must run before initServices, which reads the earned value that this may set to zero.
        checkDailyReset();
        initServices();
        bindViews();
        // Runs after bindViews because the animation reads and writes progressView.
        startProgressAnimation();
    }

    /**
     * The stamp is rewritten on every open, so the earned counter is cleared only on the first
     * open of a new day. Today's usage is stored under a separate key and is not touched here.
     */
    private void checkDailyReset() {
        long dateStamp = VpnApplication.getPrefs().getLong("traffic_earned_by_du_ad_time_stamp", 0);
        if (!AppUtils.isToday(dateStamp)) { // reset it while the date changed
            VpnApplication.getPrefs().edit().putLong("traffic_earned_by_du_ad", 0).commit();
        }
        VpnApplication.getPrefs().edit().putLong("traffic_earned_by_du_ad_time_stamp", System.currentTimeMillis()).commit();
    }

    private void initServices() {
        totalBytesToday = VpnApplication.getPrefs().getLong("total_byte_count_today", 0);
        earnedBytes = VpnApplication.getPrefs().getLong("traffic_earned_by_du_ad", 0);
        // For example, 10 MiB earned and 40 MiB used gives -30 MiB.
        remainingBytes = earnedBytes - totalBytesToday;
        vpnManager = VpnManager.getInstance(this);
        imageLoader = ImageLoader.getInstance();
        handler = new Handler();
        notificationHelper = NotificationHelper.getInstance(this);
    }

    private void bindViews() {
        dataLayout = (RelativeLayout) findViewById(R.id.data_layout);
        disconnectTitleLayout = (LinearLayout) findViewById(R.id.disconnect_title_layout);
        largeAdLayout = (RelativeLayout) findViewById(R.id.large_ad_layout);
        largeAdIcon = (ImageView) findViewById(R.id.large_ad_icon);
        largeAdTitle = (TextView) findViewById(R.id.large_ad_title);
        largeAdRating = (RatingBar) findViewById(R.id.large_ad_rating);
        largeAdImage = (ImageView) findViewById(R.id.large_ad_image);
        adLayout = (LinearLayout) findViewById(R.id.ad_layout);
        smallAdLayout = (RelativeLayout) findViewById(R.id.small_ad_layout);
        smallAdIcon = (ImageView) findViewById(R.id.small_ad_icon);
        smallAdTitle = (TextView) findViewById(R.id.small_ad_title);
        smallAdRating = (RatingBar) findViewById(R.id.small_ad_rating);
        smallAdDes = (TextView) findViewById(R.id.small_ad_des);
        dataUsedText = (TextView) findViewById(R.id.data_used_text);
        progressView = (ProgressView) findViewById(R.id.progress_view);
        // The bar starts full, and the animation moves it from 100.
        progressView.setMaxCount(100);
        progressView.setCurrentCount(100);
        adButtonLayout = (RelativeLayout) findViewById(R.id.ad_button_layout);
        adButton = (Button) findViewById(R.id.ad_button);
        progressBarLayout = (LinearLayout) findViewById(R.id.progress_bar_layout);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        disconnectButton = (Button) findViewById(R.id.disconnect_button);

        cancelButton.setOnClickListener(clickListener);
        disconnectButton.setOnClickListener(clickListener);
    }

    /**
     * 5000 ms with 10 ms ticks gives about 500 steps. With a non-negative balance the bar climbs
     * by 3 while it is under 100. With a negative balance it falls by 3 while above 30, but values
     * of 30 or less are never written, so from 100 it stops at 31 (100 - 23 × 3).
     */
    private void startProgressAnimation() {
        new CountDownTimer(5000, 10) {
            @Override
            public void onTick(long l) {
                progress = progressView.getCurrentCount();
                if (remainingBytes >= 0 && progress < 100) {
                    progress += 3;
                } else if (remainingBytes < 0 && progress > 30) {
                    progress -= 3;
                }

                if (progress > 30) {
                    progressView.setCurrentCount(progress);
                }
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Takes whatever ad NativeAdManager holds each time the activity becomes visible. It may
        // be null, and then refreshAdView shows the plain disconnect view.
        nativeAd = NativeAdManager.getNativeAd();

        if (nativeAd != null) {
            nativeAd.setAdListener(adListener);
        }

        // A reward stored by checkCallback is applied here, on the first onStart after it was set.
        if (pendingReward != null) {
            showAdLoading(false);
            animateTrafficReward(pendingReward.rewardBytes);

            if (fromNotification) {
                // Arriving from the reward notification, the user sees only the balance and the
                // ad, without the disconnect button.
                disconnectButton.setVisibility(View.GONE);
                fromNotification = false;
            }

            MobclickAgent.onEvent(this, "stat_2_9_0_du_native_ad_notification_clicked");
        } else {
            if (nativeAd instanceof FacebookNativePlatform // this ad is refreshed every time onStart() is called
                    || (!appMarketShowing && !fromNotification)) { // app market not showing and not from notification
                refreshAdView();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Defaults to false when the extra is absent, so a new intent without it clears the flag.
        fromNotification = intent.getBooleanExtra("intent_is_from_notification", false);
    }

    /**
     * Animate the traffic amount reward.
     *
     * @param byteCount traffic reward got in bytes.
     */
    private void animateTrafficReward(final long byteCount) {
        // Raises the balance by 1 MiB every 20 ms until it reaches target, then sets it to target
        // exactly, saves the grant, redraws and restarts the bar. For example, a balance of -2 MiB
        // with a 5 MiB reward gives a target of 3 MiB: -1, 0, 1 and 2 MiB are shown, and the fifth
        // step reaches 3 MiB and ends the loop. A reward of 1 MiB or less ends on the first step
        // without showing any value in between.
        final long target = remainingBytes + byteCount;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                remainingBytes += 1024 * 1024;
                if (remainingBytes < target) {
                    showTrafficDelta(remainingBytes);
                    handler.postDelayed(this, 20);
                } else {
                    remainingBytes = target;
                    // Only the grants are persisted, added up in the earned value. Today's usage is
                    // not written here.
                    VpnApplication.getPrefs().edit().putLong("traffic_earned_by_du_ad", earnedBytes += byteCount).commit();
                    // When the ad is shown, refreshAdView also draws the final balance set to
                    // target.
                    refreshAdView();
                    startProgressAnimation();
                    // Cleared last so the next onStart takes the normal ad path.
                    pendingReward = null;
                }
            }
        }, 20);
    }

    /**
     * Refresh advertise UI.
     */
    private void refreshAdView() {
        // read the traffic limit from online config
        try {
            // The config value is in MiB, so "50" gives 52,428,800 bytes. If the value is missing
            // or unparsable, the previous limit stays.
            trafficLimit = Integer.parseInt(MobclickAgent.getConfigParams(this, "du_native_ad_traffic_limit_V_2.8.7")) * 1024L * 1024L;
        } catch (Exception e) {
        }

        // All three must hold: an ad exists, there is no session or it is not VIP, and today's
        // usage has reached the limit. For example, with the 30 MiB default, 40 MiB used shows the
        // ad and 20 MiB does not. totalBytesToday is read only once, in onCreate.
        if (nativeAd != null
                && (GlobalState.session == null || !GlobalState.session.vip) // not vip user
                && totalBytesToday >= trafficLimit) {
            showTrafficDelta(remainingBytes);
            loadAdButtonText();
            disconnectTitleLayout.setVisibility(View.GONE);
            dataLayout.setVisibility(View.VISIBLE);

            // An ad without a large image gets the compact layout.
            if (TextUtils.isEmpty(nativeAd.getImageUrl())) {
                bindSmallAd();
            } else {
                bindLargeAd();
            }

            try {
                // Hands the ad container to the ad object. Any exception from it is only logged.
                nativeAd.registerView(adLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
            MobclickAgent.onEvent(this, "stat_2_9_0_du_native_ad_showed");
        } else {
            // Without an ad to show, the dialog falls back to the plain disconnect title and hides
            // every ad part.
            disconnectTitleLayout.setVisibility(View.VISIBLE);
            dataLayout.setVisibility(View.GONE);
            smallAdLayout.setVisibility(View.GONE);
            largeAdLayout.setVisibility(View.GONE);
            adButtonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Show the delta of traffic by bytes count.
     *
     * @param bytes amount of bytes.
     */
    private void showTrafficDelta(final long bytes) {
        // The magnitude is formatted first and the sign added by hand. Zero counts as a gain and
        // shows "+" in the theme color.
        String byteText = AppUtils.formatBytes(Math.abs(bytes));
        String displayText;
        if (bytes < 0) {
            displayText = "-" + byteText;
        } else {
            displayText = "+" + byteText;
        }

        int color;
        if (bytes < 0) {
            color = Color.RED;
        } else {
            color = getResources().getColor(R.color.theme_title_color);
        }

        dataUsedText.setTextColor(color);
        dataUsedText.setText(displayText);
    }

    /**
     * Load the ad button text from online config.
     */
    private void loadAdButtonText() {
        // A blank or missing config value falls back to the bundled string.
        adButtonText = MobclickAgent.getConfigParams(this, "du_ad_ctr_button_text_V_2.8.7");
        if (TextUtils.isEmpty(adButtonText)) {
            adButtonText = getString(R.string.du_ad_ctr_button_txt);
        }
    }

    /**
     * Bind small advertise UI.
     */
    private void bindSmallAd() {
        imageLoader.displayImage(nativeAd.getIconUrl(), smallAdIcon);
        smallAdTitle.setText(nativeAd.getTitle());
        smallAdRating.setRating(nativeAd.getRating());
        smallAdDes.setText(nativeAd.getDescription());
        smallAdLayout.setVisibility(View.VISIBLE);
        largeAdLayout.setVisibility(View.GONE);
    }

    /**
     * Bind large advertise UI.
     */
    private void bindLargeAd() {
        imageLoader.displayImage(nativeAd.getIconUrl(), largeAdIcon);
        largeAdTitle.setText(nativeAd.getTitle());
        largeAdRating.setRating(nativeAd.getRating());
        imageLoader.displayImage(nativeAd.getImageUrl(), largeAdImage);
        smallAdLayout.setVisibility(View.GONE);
        largeAdLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Check the specified package is in in app market.
     *
     * @param pkgName package name.
     * @return whether or not the specified package is in in app market.
     */
    private boolean isPackageInAppMarket(String pkgName) {
        // True only if some activity that declares the app-market category belongs to pkgName;
        // when there are no such activities the result is false.
        boolean isIn = false;
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory("android.intent.category.APP_MARKET");
        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, 0);
        if (resolveInfoList.size() == 0) {
            return isIn;
        }

        for (int i = 0; i < resolveInfoList.size(); i++) {
            if (resolveInfoList.get(i).activityInfo.packageName.equals(pkgName)) {
                isIn = true;
                break;
            }
        }
        return isIn;
    }

    /**
     * Checks, a while after the ad was clicked, whether an app market was opened.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // Any foreground package that is not an app market counts as a browser. A null package
            // matches nothing, so it counts as a browser too.
            if (!isPackageInAppMarket(AppUtils.getForegroundPackage())) { // is in browser
                appMarketShowing = false;
                showAdLoading(false);
                // The sync result arrives through checkCallback.
                new AccountSyncThread("click_app", null, checkCallback).start();
                MobclickAgent.onEvent(VpnDisconnectDialog.this, "stat_2_9_0_du_native_ad_page_type_showed", "browser");
            } else { // is in app market
                fromNotification = false;
                appMarketShowing = true;
                // The install receiver will call installListener, which refreshes the ad view and
                // hides the loading state.
                AppInstallReceiver.setWaitingForInstall(true);
                AppInstallReceiver.setInstallCallback(installListener);
                MobclickAgent.onEvent(VpnDisconnectDialog.this, "stat_2_9_0_du_native_ad_page_type_showed", "app market");
            }
        }
    };

    private AccountSyncThread.AccountListener checkCallback = new AccountSyncThread.AccountListener() {
        @Override
        public void onAccountUpdated(TimeWindow window) {
            // A window with no reward is saved right away. A positive reward is kept for the next
            // onStart to animate and save, and the notification is shown.
            if (window.rewardBytes <= 0) { // no traffic rewarded
                AppUtils.saveTimeWindow(window);
            } else { // traffic rewarded
                pendingReward = window;
                notificationHelper.show();
            }
        }
    };

    /**
     * Advertise installing callback.
     */
    private AppInstallReceiver.InstallCallback installListener = new AppInstallReceiver.InstallCallback() {
        @Override
        public void onInstalled() {
            // Redraws the ad area using the current limit and balance, then brings the ad button
            // back.
            refreshAdView();
            showAdLoading(false);
        }
    };

    /**
     * Show/Hide the download process.
     *
     * @param loading is loading.
     */
    private void showAdLoading(boolean loading) {
        // Loading swaps the ad button for the progress bar. INVISIBLE rather than GONE keeps their
        // space in the layout.
        if (loading) {
            adButton.setVisibility(View.INVISIBLE);
            progressBarLayout.setVisibility(View.VISIBLE);
        } else {
            adButton.setVisibility(View.VISIBLE);
            progressBarLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, so the next onStart reads whatever ad the manager holds at that
        // point.
        NativeAdManager.loadAd(this);
        NativeAdManager.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad may already have been destroyed in onAdClicked. Any exception from destroy is
        // only logged.
        try {
            if (nativeAd != null) {
                nativeAd.destroy();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
