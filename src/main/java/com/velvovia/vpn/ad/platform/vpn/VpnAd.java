/*
 * Adapts the in-house ad to the generic AdInstance contract. Loading, readiness and showing are
 * delegated to the VpnAdManager singleton. Manager events come back through eventListener, which
 * logs an analytics event tagged with the platform name and forwards the event to the AdInstance
 * listener.
 */
package com.velvovia.vpn.ad.platform.vpn;

import android.content.Context;

import com.velvovia.vpn.ad.AdInstance;
import com.velvovia.vpn.ad.platform.vpn.model.VpnAdRequest;
import com.velvovia.vpn.ui.AppUtils;
import com.umeng.analytics.MobclickAgent;

public class VpnAd extends AdInstance {

    private VpnAdManager adManager;
    private Context context;

    /**
     * The manager keeps a single static listener, so the most recently constructed VpnAd receives
     * all manager events.
     */
    public VpnAd(Context context) {
        this.context = context;
        adManager = VpnAdManager.getInstance(this.context);
        adManager.setListener(eventListener);
    }

    @Override
    public void load() {
        // Returns at once; the result arrives later through onLoaded or onLoadFailed.
        adManager.loadAds(new VpnAdRequest());
    }

    // Shows the ad when it is ready; returns whether it was shown.
    @Override
    public boolean show() {
        boolean result = false;
        if (isReady()) {
            adManager.showAd();
            result = true;
        }
        return result;
    }

    @Override
    public boolean isReady() {
        return adManager.isReady();
    }

    @Override
    public String getPlatformName() {
        // Also used as the label on every analytics event below.
        return "vpnmaster";
    }

    private VpnAdListener eventListener = new VpnAdListener() {

        @Override
        public void onLoaded() {
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_loaded", getPlatformName());
            // listener is inherited from AdInstance and may be unset, hence the null checks in
            // each callback.
            if (listener != null) {
                listener.onAdLoaded(VpnAd.this);
            }
        }

        @Override
        public void onOpened() {
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_open", getPlatformName());
            if (listener != null) {
                listener.onAdShown();
            }
        }

        @Override
        public void onClicked() {
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_click", getPlatformName());
            // Clicks also log the device country code under a separate event.
            MobclickAgent.onEvent(context, "stat_2_8_6_vpn_ad_clicked", AppUtils.getCountryCode(context));
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onLoadFailed() {
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_load_error", getPlatformName());
            if (listener != null) {
                listener.onAdFailed(VpnAd.this);
            }
        }

        @Override
        public void onClosed() {
            MobclickAgent.onEvent(context, "stat_1_0_3_ad_close", getPlatformName());
            if (listener != null) {
                listener.onAdClosed(VpnAd.this);
            }
        }
    };

}
