package com.velvovia.vpn.ad;

import android.content.Context;

import com.velvovia.vpn.ad.platform.AdmobPlatform;
import com.velvovia.vpn.ad.platform.FacebookInterstitialPlatform;
import com.velvovia.vpn.ad.platform.StartAppPlatform;
import com.velvovia.vpn.ad.platform.vpn.VpnAd;

import java.util.ArrayList;

/**
 * Schedules the interstitials, at most one per showIntervalMs. The service shows one while another
 * app is in front and an ad is loaded; an exit through back pauses that until this app is in front
 * again.
 */
public class AdManager {
    public static long showIntervalMs = 5 * 60 * 1000;

    static final ArrayList<AdInstance> ads = new ArrayList<>();
    private static String packageName;
    private static long lastShownTime;
    private static boolean adReady;
    private static boolean paused;

    private static final AdInstance.Listener listener = new AdInstance.Listener() {
        @Override
        public void onAdLoaded(AdInstance ad) {
            adReady = true;
        }

        @Override
        public void onAdFailed(AdInstance ad) {
        }

        @Override
        public void onAdShown() {
        }

        @Override
        public void onAdClicked() {
        }

        @Override
        public void onAdClosed(AdInstance ad) {
            ad.load();
        }
    };

    public static void init(Context context) {
        packageName = context.getPackageName();
        ads.clear();
        ads.add(new AdmobPlatform(context));
        ads.add(new FacebookInterstitialPlatform(context));
        ads.add(new StartAppPlatform(context));
        ads.add(new VpnAd(context));
        for (AdInstance ad : ads) {
            ad.listener = listener;
        }
    }

    public static void loadAds() {
        for (AdInstance ad : ads) {
            ad.load();
        }
    }

    public static void setPaused(boolean paused) {
        AdManager.paused = paused;
    }

    public static void setAdReady(boolean ready) {
        adReady = ready;
    }

    // The user is sent to another app or flow: no ad for one interval.
    public static void delayNextShow() {
        lastShownTime = System.currentTimeMillis();
    }

    public static void onNativeAdClicked() {
        delayNextShow();
    }

    public static boolean canShowAd() {
        return System.currentTimeMillis() - lastShownTime >= showIntervalMs;
    }

    public static void markShown() {
        lastShownTime = System.currentTimeMillis();
    }

    public static boolean shouldShowAd(String foregroundPackage) {
        if (foregroundPackage == null) {
            return false;
        }
        if (foregroundPackage.equals(packageName)) {
            paused = false;
            return false;
        }
        return adReady && !paused && canShowAd();
    }
}
