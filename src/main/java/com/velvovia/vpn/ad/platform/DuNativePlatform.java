/*
 * Loads one native ad from the DU ad SDK and copies its title, description, rating, icon URL,
 * call-to-action text and cover URL into the fields inherited from NativeAd2, so a caller can
 * build its own view. Loading and readiness delegate to the SDK object, while registerView and
 * destroy attach and detach the caller's view. duListener forwards load, click and error events to
 * the inherited listener, if one is set, and logs each to analytics.
 */
package com.velvovia.vpn.ad.platform;

import android.content.Context;
import android.view.View;

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdListener;
import com.duapps.ad.DuNativeAd;
import com.velvovia.vpn.ad.NativeAd2;
import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.ui.Logger;
import com.umeng.analytics.MobclickAgent;

/**
 * Du native ad
 *
 */

public class DuNativePlatform extends NativeAd2 {
    public final static String TAG = DuNativePlatform.class.getSimpleName();
    private DuNativeAd nativeAd;

    public DuNativePlatform(Context context) {
        super();
        nativeAd = new DuNativeAd(context, 10179, 2);
        nativeAd.setMobulaAdListener(duListener);
    }

    @Override
    public void load() {
        // Unlike the interstitial platforms, load() does not check isReady(), so every call asks
        // the SDK for a new ad.
        nativeAd.load();
    }

    @Override
    public boolean isReady() {
        return nativeAd.isAdLoaded();
    }

    @Override
    public void registerView(View view) {
        // The view must be registered for the SDK to record clicks on it; destroy undoes this.
        if (nativeAd != null) {
            nativeAd.registerViewForInteraction(view);
        }
    }

    @Override
    public void destroy() {
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
    }

    private DuAdListener duListener = new DuAdListener() {
        @Override
        public void onAdLoaded(DuNativeAd ad) {
            Logger.debug(TAG, "---> du native ad load succeed");
            Logger.debug(TAG, "     ad title is " + ad.getTitle());

            // The fields are written before listener.onAdLoaded() so the receiver can read them
            // inside that callback.
            if (ad != null) {
                title = ad.getTitle();
                description = ad.getShortDesc();
                rating = ad.getRatings();
                iconUrl = ad.getIconUrl();
                actionText = ad.getCallToAction();
                coverUrl = ad.getImageUrl();
            }
            if (listener != null) {
                listener.onAdLoaded();
            }
            MobclickAgent.onEvent(VpnApplication.getInstance(), "stat_3_0_0_du_native_ad_load_succeed");
        }

        @Override
        public void onClick(DuNativeAd ad) {
            if (listener != null) {
                listener.onAdClicked();
            }
            MobclickAgent.onEvent(VpnApplication.getInstance(), "stat_3_0_0_du_native_ad_clicked");
        }

        @Override
        public void onError(DuNativeAd ad, AdError error) {
            Logger.error(TAG, "---> du native ad load failed");
            Logger.error(TAG, "     failed message is " + error.getErrorMessage());

            if (listener != null) {
                // No field is cleared on error, so the values from an earlier successful load
                // remain.
                listener.onAdFailed();
            }
            MobclickAgent.onEvent(VpnApplication.getInstance(), "stat_3_0_0_du_native_ad_load_failed");
        }
    };
}
