package com.velvovia.vpn.ad;

import android.content.Context;
import android.content.Intent;

import com.velvovia.vpn.app.AdActivity;

// Picks the first ready interstitial and opens AdActivity, which shows it.
public class AdShowThread implements Runnable {
    private static AdInstance currentAd;
    private Context context;

    public AdShowThread(Context context) {
        this.context = context;
    }

    public static AdInstance getCurrentAd() {
        return currentAd;
    }

    @Override
    public void run() {
        for (AdInstance ad : AdManager.ads) {
            if (ad.isReady()) {
                currentAd = ad;
                Intent intent = new Intent(context, AdActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }
        }
    }
}
