// Stand-in for Facebook Audience Network's NativeAd: loads a placeholder ad (title, body, icon and cover from the
// app's assets); a tap on the registered view is a click.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NativeAd implements Ad {
    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Rating {
        private final double value;

        Rating(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }

    private static final String IMAGE_URL = "assets://ad/placeholder.png";
    private AdListener listener;
    private boolean loaded;
    private View view;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Always loads on the next main-looper turn and never calls onError, which Audience Network
     * calls when no ad fills; the context and placement id are ignored.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getAdTitle() {
        return "Sample app";
    }

    public String getAdBody() {
        return "Placeholder ad";
    }

    public String getAdCallToAction() {
        return "Install";
    }

    public Rating getAdStarRating() {
        return new Rating(4.5);
    }

    public Image getAdIcon() {
        return new Image(IMAGE_URL);
    }

    public Image getAdCoverImage() {
        return new Image(IMAGE_URL);
    }

    public void registerViewForInteraction(View view) {
        this.view = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(NativeAd.this);
                }
            }
        });
    }

    public void unregisterView() {
        if (view != null) {
            view.setOnClickListener(null);
            view = null;
        }
    }
}
