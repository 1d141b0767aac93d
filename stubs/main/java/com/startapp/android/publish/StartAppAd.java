// Stand-in for StartApp's StartAppAd: loads a placeholder interstitial and shows it in a full-screen dialog; a tap
// is a click, closing the dialog hides the ad.
package com.startapp.android.publish;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class StartAppAd extends Ad {
    private final Context context;
    private boolean ready;

    public StartAppAd(Context context) {
        this.context = context;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean loadAd(final AdEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onReceiveAd(StartAppAd.this);
            }
        });
        return true;
    }

    public boolean showAd(final AdDisplayListener listener) {
        if (!ready) {
            return false;
        }
        ready = false;
        adstub.PlaceholderAd.show(context, new Runnable() {
            @Override
            public void run() {
                listener.adClicked(StartAppAd.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.adHidden(StartAppAd.this);
            }
        });
        listener.adDisplayed(this);
        return true;
    }
}
