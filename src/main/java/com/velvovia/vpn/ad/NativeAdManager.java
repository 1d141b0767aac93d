/*
 * Starts native ad loads from two platforms back to back and keeps whichever one reports loaded
 * last; init must run before loadAll, which uses the stored context.
 */
package com.velvovia.vpn.ad;

import android.content.Context;

import com.velvovia.vpn.ad.platform.DuNativePlatform;
import com.velvovia.vpn.ad.platform.FacebookNativePlatform;

// Keeps the last loaded native ad for the disconnect screen.
public class NativeAdManager {
    private static Context context;
    private static NativeAd2 nativeAd;

    public static void init(Context context) {
        NativeAdManager.context = context;
    }

    public static void loadAll() {
        loadAd(context);
    }

    public static void loadAd(Context context) {
        load(new DuNativePlatform(context));
        load(new FacebookNativePlatform(context));
    }

    private static void load(final NativeAd2 ad) {
        ad.setAdListener(new NativeAd2.NativeAdListener() {
            @Override
            public void onAdLoaded() {
                // Each successful load overwrites the field, so the later of the two callbacks
                // wins; clear sets it back to null.
                nativeAd = ad;
            }
        });
        ad.load();
    }

    public static NativeAd2 getNativeAd() {
        return nativeAd;
    }

    public static void clear() {
        nativeAd = null;
    }
}
