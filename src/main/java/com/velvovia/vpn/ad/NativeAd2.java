/*
 * An abstract native ad: subclasses implement loading, readiness, view registration and teardown,
 * and fill the protected creative fields that the getters return. A caller sets a NativeAdListener
 * before load so that the subclass can report events through the listener field.
 */
package com.velvovia.vpn.ad;

import android.view.View;

public abstract class NativeAd2 {
    protected String title;
    protected String description;
    protected String iconUrl;
    protected String actionText;
    protected String coverUrl;
    protected float rating;
    protected NativeAdListener listener;

    public abstract void load();

    public abstract boolean isReady();

    public abstract void registerView(View view);

    public abstract void destroy();

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * The image URL returned here is the cover field.
     */
    public String getImageUrl() {
        return coverUrl;
    }

    public float getRating() {
        return rating;
    }

    /**
     * Every callback has an empty default body, so a listener overrides only the events it needs.
     */
    public static abstract class NativeAdListener {
        public void onAdLoaded() {
        }

        public void onAdFailed() {
        }

        public void onAdClicked() {
        }

        public void onAdShown() {
        }

        public void onAdClosed() {
        }
    }
}
