/*
 * Wraps one interstitial from the Facebook ads SDK as an AdInstance whose placement ID comes from
 * app config. load() requests an ad only when none is loaded, and show() displays a loaded ad and
 * reports whether it did. getPlatformName() tags every analytics event. adListener receives the
 * SDK's click, load, error, dismiss and display callbacks, sends each to three analytics calls
 * with the platform name, and then forwards it to the inherited listener if one is set.
 */
package com.velvovia.vpn.ad.platform;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.velvovia.vpn.ad.AdInstance;
import com.velvovia.vpn.ui.AnalyticsHelper;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.Logger;
import com.umeng.analytics.MobclickAgent;

public class FacebookInterstitialPlatform extends AdInstance {
    public static final String TAG = FacebookInterstitialPlatform.class.getSimpleName();

    private Context context;
    private InterstitialAd interstitialAd;

    public FacebookInterstitialPlatform(Context context) {
        this.context = context;
        interstitialAd = new InterstitialAd(this.context, AppUtils.getConfigString(this.context,
                "AD_FACEBOOK_AD_PLACEMENT_ID"));
        // Uses adListener because the inherited field listener holds the caller's callback that
        // these events are forwarded to.
        interstitialAd.setAdListener(adListener);
    }

    @Override
    public void load() {
        // The request is skipped while an ad is loaded, which keeps that ad available to show().
        if (!isReady()) {
            // Any exception from loadAd is printed and swallowed, so load() never throws and the
            // listener gets no onAdFailed for it. Only errors reported through onError reach the
            // caller.
            try {
                interstitialAd.loadAd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean show() {
        boolean result = false;
        // Returns false with no side effects when no ad is loaded. True means show() was called on
        // the SDK, not that the ad appeared; that is reported later through
        // onInterstitialDisplayed.
        if (isReady()) {
            interstitialAd.show();
            result = true;
        }

        return result;
    }

    @Override
    public boolean isReady() {
        return interstitialAd.isAdLoaded();
    }

    @Override
    public String getPlatformName() {
        return "facebook";
    }

    private InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onAdClicked(Ad ad) {
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_click", getPlatformName());
            com.stats.agent.StatsReporter.onEvent(context, "stat_1_0_3_ad_click", getPlatformName());
            AnalyticsHelper.trackEvent("category_v_2_5_0_AD", "action_v_2_5_0_ad_click", getPlatformName());
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_loaded", getPlatformName());
            com.stats.agent.StatsReporter.onEvent(context, "stat_1_0_3_ad_loaded", getPlatformName());
            AnalyticsHelper.trackEvent("category_v_2_5_0_AD", "action_v_2_5_0_ad_loaded", getPlatformName());
            if (listener != null) {
                listener.onAdLoaded(FacebookInterstitialPlatform.this);
            }
        }

        @Override
        public void onError(Ad ad, AdError error) {
            // The SDK's message is logged here because the analytics events record only the
            // platform name.
            Logger.error(TAG, "load ad failed. error msg -----> " + error.getErrorMessage());
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_load_error", getPlatformName());
            com.stats.agent.StatsReporter.onEvent(context, "stat_1_0_3_ad_load_error", getPlatformName());
            AnalyticsHelper.trackEvent("category_v_2_5_0_AD", "action_v_2_5_0_ad_load_error", getPlatformName());
            if (listener != null) {
                listener.onAdFailed(FacebookInterstitialPlatform.this);
            }
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_close", getPlatformName());
            com.stats.agent.StatsReporter.onEvent(context, "stat_1_0_3_ad_close", getPlatformName());
            AnalyticsHelper.trackEvent("category_v_2_5_0_AD", "action_v_2_5_0_ad_close", getPlatformName());
            if (listener != null) {
                // The dismissal is reported as a close and passes this wrapper so the receiver can
                // identify the platform.
                listener.onAdClosed(FacebookInterstitialPlatform.this);
            }
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_open", getPlatformName());
            com.stats.agent.StatsReporter.onEvent(context, "stat_1_0_3_ad_open", getPlatformName());
            AnalyticsHelper.trackEvent("category_v_2_5_0_AD", "action_v_2_5_0_ad_open", getPlatformName());
            if (listener != null) {
                // Unlike the load, fail and close callbacks, onAdShown takes no argument.
                listener.onAdShown();
            }
        }
    };
}
