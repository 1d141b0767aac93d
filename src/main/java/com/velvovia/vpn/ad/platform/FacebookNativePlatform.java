/*
 * Loads one native ad from the Facebook ads SDK, using a placement ID read from app config. It
 * copies the ad's title, body, star rating, icon URL, cover URL and call-to-action into the fields
 * inherited from NativeAd2. load() and isReady() delegate to the SDK. registerView() attaches a
 * caller's view for click tracking, and destroy() detaches it. adListener copies the fields, then
 * notifies the inherited listener and logs one analytics event per outcome.
 */
package com.velvovia.vpn.ad.platform;

import android.content.Context;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.velvovia.vpn.ad.NativeAd2;
import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.Logger;
import com.umeng.analytics.MobclickAgent;

/**
 * Facebook native ad
 *
 */

public class FacebookNativePlatform extends NativeAd2 {
    public final static String TAG = FacebookNativePlatform.class.getSimpleName();
    private NativeAd nativeAd;

    public FacebookNativePlatform(Context context) {
        super();
        // The placement ID is read through the application instance, while the SDK object itself
        // uses the context passed in.
        nativeAd = new NativeAd(context, AppUtils.getConfigString(VpnApplication.getInstance(),
                "AD_FACEBOOK_NATIVE_AD_PLACEMENT_ID"));
        nativeAd.setAdListener(adListener);
    }

    @Override
    public void load() {
        nativeAd.loadAd();
    }

    @Override
    public boolean isReady() {
        return nativeAd.isAdLoaded();
    }

    @Override
    public void registerView(View view) {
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

    /**
     * adListener keeps the inherited listener field free for forwarding events to the caller.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onError(Ad ad, AdError error) {
            Logger.error(TAG, "---> facebook native ad load failed");
            Logger.error(TAG, "     failed message is " + error.getErrorMessage());

            if (listener != null) {
                listener.onAdFailed();
            }
            MobclickAgent.onEvent(VpnApplication.getInstance(), "stat_3_0_0_facebook_native_ad_load_failed");
        }

        @Override
        public void onAdLoaded(Ad ad) {
            Logger.debug(TAG, "---> facebook native ad load succeed");
            Logger.debug(TAG, "     ad title is " + nativeAd.getAdTitle());
            // Fields are copied only when the SDK reports the ad as loaded. Otherwise the earlier
            // values stay, and listener.onAdLoaded() is still called.
            if (isReady()) {

                title = nativeAd.getAdTitle();
                description = nativeAd.getAdBody();

                // Rating, icon and cover can each be null. When one is null its field keeps its
                // previous value; for example, a missing star rating leaves rating as it was after
                // the last ad or at its initial value.
                if (nativeAd.getAdStarRating() != null) {
                    rating = (float) nativeAd.getAdStarRating().getValue();
                }
                if (nativeAd.getAdIcon() != null) {
                    iconUrl = nativeAd.getAdIcon().getUrl();
                }
                if (nativeAd.getAdCoverImage() != null) {
                    coverUrl = nativeAd.getAdCoverImage().getUrl();
                }
                actionText = nativeAd.getAdCallToAction();
            }

            if (listener != null) {
                listener.onAdLoaded();
            }

            MobclickAgent.onEvent(VpnApplication.getInstance(), "stat_3_0_0_facebook_native_ad_load_succeed");
        }

        @Override
        public void onAdClicked(Ad ad) {
            if (listener != null) {
                listener.onAdClicked();
            }
            MobclickAgent.onEvent(VpnApplication.getInstance(), "stat_3_0_0_facebook_native_ad_clicked");
        }

    };
}
