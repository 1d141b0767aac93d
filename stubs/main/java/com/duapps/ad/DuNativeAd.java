// Stand-in for the DU Ad SDK's DuNativeAd: loads a placeholder ad (title, description, icon and image from the
// app's assets); a tap on the registered view is a click.
package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class DuNativeAd {
    private static final String IMAGE_URL = "assets://ad/placeholder.png";
    private DuAdListener listener;
    private boolean loaded;
    private View view;

    public DuNativeAd(Context context, int pid, int cacheSize) {
    }

    public void setMobulaAdListener(DuAdListener listener) {
        this.listener = listener;
    }

    /**
     * Always succeeds on the next main-looper turn and never calls onError, which the DU SDK calls
     * when no ad can be loaded.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                listener.onAdLoaded(DuNativeAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getTitle() {
        return "Sample app";
    }

    public String getShortDesc() {
        return "Placeholder ad";
    }

    public String getCallToAction() {
        return "Install";
    }

    public float getRatings() {
        return 4.5f;
    }

    public String getIconUrl() {
        return IMAGE_URL;
    }

    public String getImageUrl() {
        return IMAGE_URL;
    }

    public void registerViewForInteraction(View view) {
        this.view = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(DuNativeAd.this);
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
