package com.velvovia.vpn.ad;

/**
 * An interstitial ad of one platform. Not named AdListener: a nested type of that name would hide
 * the SDK listener imported by the subclasses.
 */
public abstract class AdInstance {
    protected Listener listener;

    public abstract void load();

    public abstract boolean isReady();

    // Shows the ad when it is ready; returns whether it was shown.
    public abstract boolean show();

    public abstract String getPlatformName();

    public interface Listener {
        void onAdLoaded(AdInstance ad);

        void onAdFailed(AdInstance ad);

        void onAdShown();

        void onAdClicked();

        void onAdClosed(AdInstance ad);
    }
}
