/*
 * Wraps one interstitial from the Google Mobile Ads SDK as an AdInstance, choosing its ad unit by
 * whether the VPN connector's current server is a fallback server. The constructor builds the
 * interstitial with the default unit. load() compares the current server's fallback flag with the
 * one recorded in lastServer, swaps in a fresh interstitial when they differ, and then requests an
 * ad. show() displays only a loaded ad, and the shared adListener sends each SDK event to three
 * analytics calls and then to the inherited listener, if one is set.
 */
package com.velvovia.vpn.ad.platform;

import android.content.Context;

import co.mellevel.lib.model.Host;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.velvovia.vpn.ad.AdInstance;
import com.velvovia.vpn.connect.VpnConnector;
import com.velvovia.vpn.ui.AnalyticsHelper;
import com.velvovia.vpn.ui.AppUtils;
import com.umeng.analytics.MobclickAgent;

public class AdmobPlatform extends AdInstance {

    private Context context;
    private InterstitialAd interstitialAd;
    private VpnConnector connector;
    private static Host lastServer;

    public AdmobPlatform(Context context) {
        this.context = context;

        connector = VpnConnector.getInstance();
        // Each constructor resets the static lastServer, which every instance shares, to a fresh
        // Host, so the next load() compares the current server's fallback flag with that Host's
        // flag.
        lastServer = new Host();
        interstitialAd = new InterstitialAd(this.context);
        interstitialAd.setAdUnitId(AppUtils.getConfigString(this.context, "AD_ADMOB_AD_UNIT_ID"));
        interstitialAd.setAdListener(adListener);
    }

    @Override
    public String getPlatformName() {
        return "admob";
    }

    @Override
    public void load() {
        // A null server keeps the last server and ad unit unchanged.
        Host server = connector.getCurrentServer();
        if (server != null) {
            // Only a change in the fallback flag recreates the interstitial, so moving between two
            // servers with the same flag keeps the loaded ad. For example, if the recorded flag is
            // false and the current one is true, updateAdUnit uses the fallback unit key.
            if (server.fallback != lastServer.fallback) {
                updateAdUnit(server);
            }
            lastServer = server;
        }

        // After updateAdUnit the new interstitial holds no ad, so this check passes and a request
        // is made for it.
        if (!isReady()) {
            interstitialAd.loadAd(buildRequest());
        }
    }

    // Recreates the interstitial with the ad unit matching the current server
    private void updateAdUnit(Host server) {
        // Replacing the object drops the old interstitial and any ad it had loaded.
        interstitialAd = new InterstitialAd(context);
        if (server.fallback) {
            interstitialAd.setAdUnitId(AppUtils.getConfigString(context, "AD_ADMOB_AD_UNIT_ID_MICROSOFT"));
        } else {
            interstitialAd.setAdUnitId(AppUtils.getConfigString(context, "AD_ADMOB_AD_UNIT_ID"));
        }
        // The listener is set on each interstitial object, so without this the new one's events
        // would reach neither analytics nor the listener.
        interstitialAd.setAdListener(adListener);
    }

    @Override
    public boolean isReady() {
        return interstitialAd.isLoaded();
    }

    @Override
    public boolean show() {
        boolean result = false;
        // Returns false without showing anything when no ad is loaded.
        if (isReady()) {
            interstitialAd.show();
            result = true;
        }
        return result;
    }

    private com.google.android.gms.ads.AdListener adListener = new AdListener() {
        @Override
        public void onAdOpened() {
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_open", getPlatformName());
            com.stats.agent.StatsReporter.onEvent(context, "stat_1_0_3_ad_open", getPlatformName());
            AnalyticsHelper.trackEvent("category_v_2_5_0_AD", "action_v_2_5_0_ad_open", getPlatformName());
            if (listener != null) {
                listener.onAdShown();
            }
        }

        @Override
        public void onAdClosed() {
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_close", getPlatformName());
            com.stats.agent.StatsReporter.onEvent(context, "stat_1_0_3_ad_close", getPlatformName());
            AnalyticsHelper.trackEvent("category_v_2_5_0_AD", "action_v_2_5_0_ad_close", getPlatformName());
            if (listener != null) {
                listener.onAdClosed(AdmobPlatform.this);
            }
        }

        @Override
        public void onAdLeftApplication() {
            // Leaving the application is the click signal in this listener, so it is logged and
            // forwarded as a click.
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_click", getPlatformName());
            com.stats.agent.StatsReporter.onEvent(context, "stat_1_0_3_ad_click", getPlatformName());
            AnalyticsHelper.trackEvent("category_v_2_5_0_AD", "action_v_2_5_0_ad_click", getPlatformName());
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_load_error", getPlatformName());
            com.stats.agent.StatsReporter.onEvent(context, "stat_1_0_3_ad_load_error", getPlatformName());
            AnalyticsHelper.trackEvent("category_v_2_5_0_AD", "action_v_2_5_0_ad_load_error", getPlatformName());
            if (listener != null) {
                listener.onAdFailed(AdmobPlatform.this);
            }
        }

        @Override
        public void onAdLoaded() {
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_loaded", getPlatformName());
            com.stats.agent.StatsReporter.onEvent(context, "stat_1_0_3_ad_loaded", getPlatformName());
            AnalyticsHelper.trackEvent("category_v_2_5_0_AD", "action_v_2_5_0_ad_loaded", getPlatformName());
            if (listener != null) {
                listener.onAdLoaded(AdmobPlatform.this);
            }
        }
    };


    private AdRequest buildRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();

        return builder.build();
    }

}
