/*
 * Wraps the StartApp interstitial as an AdInstance. The constructor initialises the SDK with
 * account and app IDs from app config and then creates the ad object. load() requests an ad
 * through eventListener only when none is ready, and show() displays a ready ad through
 * displayListener. The listeners split the callbacks: eventListener handles load success and
 * failure, and displayListener handles display, click and hide. Both log to three analytics calls
 * before forwarding to the inherited listener.
 */
package com.velvovia.vpn.ad.platform;

import android.content.Context;

import com.velvovia.vpn.ad.AdInstance;
import com.velvovia.vpn.ui.AnalyticsHelper;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.Logger;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.umeng.analytics.MobclickAgent;

public class StartAppPlatform extends AdInstance {
    public static final String TAG = StartAppPlatform.class.getSimpleName();

    private Context context;
    private StartAppAd startAppAd;

    public StartAppPlatform(Context context) {
        this.context = context;
        // Concatenating with "" turns a null config value into the string "null" instead of
        // passing null to the SDK.
        StartAppSDK.init(context, "" + AppUtils.getConfigString(this.context, "AD_STARTAPP_ACC_ID"),
                "" + AppUtils.getConfigString(this.context, "AD_STARTAPP_APP_ID"), false);
        startAppAd = new StartAppAd(context);
    }


    @Override
    public void load() {
        // The listener is passed with each request rather than set once, so each loadAd call
        // supplies eventListener again.
        if (!startAppAd.isReady()) {
            startAppAd.loadAd(eventListener);
        }
    }

    @Override
    public boolean show() {
        boolean result = false;
        if (startAppAd.isReady()) {
            // The display listener is also passed per call. True means showAd was called; the
            // display itself is reported later through adDisplayed.
            startAppAd.showAd(displayListener);
            result = true;
        }
        return result;
    }

    @Override
    public boolean isReady() {
        return startAppAd.isReady();
    }

    @Override
    public String getPlatformName() {
        return "startapp";
    }

    private AdEventListener eventListener = new AdEventListener() {

        @Override
        public void onFailedToReceiveAd(Ad ad) {
            // The failure details come from the returned Ad, because this callback receives no
            // separate error object.
            Logger.error(TAG, "load ad failed. error msg -----> " + ad.getErrorMessage());
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_load_error", getPlatformName());
            com.stats.agent.StatsReporter.onEvent(context, "stat_1_0_3_ad_load_error", getPlatformName());
            AnalyticsHelper.trackEvent("category_v_2_5_0_AD", "action_v_2_5_0_ad_load_error", getPlatformName());
            if (listener != null) {
                listener.onAdFailed(StartAppPlatform.this);
            }
        }

        @Override
        public void onReceiveAd(Ad ad) {
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_loaded", getPlatformName());
            com.stats.agent.StatsReporter.onEvent(context, "stat_1_0_3_ad_loaded", getPlatformName());
            AnalyticsHelper.trackEvent("category_v_2_5_0_AD", "action_v_2_5_0_ad_loaded", getPlatformName());
            if (listener != null) {
                listener.onAdLoaded(StartAppPlatform.this);
            }
        }
    };

    private AdDisplayListener displayListener = new AdDisplayListener() {
        // Set when the shown ad was clicked, so hiding it is not reported as a close
        private boolean clicked = false;

        @Override
        public void adClicked(Ad ad) {
            clicked = true;
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_click", getPlatformName());
            com.stats.agent.StatsReporter.onEvent(context, "stat_1_0_3_ad_click", getPlatformName());
            AnalyticsHelper.trackEvent("category_v_2_5_0_AD", "action_v_2_5_0_ad_click", getPlatformName());
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void adDisplayed(Ad ad) {
            // Resetting the flag on each display keeps a click on an earlier ad from suppressing
            // this ad's close.
            clicked = false;
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_open", getPlatformName());
            com.stats.agent.StatsReporter.onEvent(context, "stat_1_0_3_ad_open", getPlatformName());
            AnalyticsHelper.trackEvent("category_v_2_5_0_AD", "action_v_2_5_0_ad_open", getPlatformName());
            if (listener != null) {
                listener.onAdShown();
            }
        }

        @Override
        public void adHidden(Ad ad) {
            // The close is always logged to analytics, but listener.onAdClosed() is skipped after
            // a click. For example, a sequence of displayed, clicked, hidden produces only
            // onAdShown and onAdClicked.
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_close", getPlatformName());
            com.stats.agent.StatsReporter.onEvent(context, "stat_1_0_3_ad_close", getPlatformName());
            AnalyticsHelper.trackEvent("category_v_2_5_0_AD", "action_v_2_5_0_ad_close", getPlatformName());
            if (!clicked && listener != null) {
                listener.onAdClosed(StartAppPlatform.this);
            }
        }
    };

}
