/*
 * On each resume, this transparent screen takes the ad currently held by AdShowThread and shows it
 * only if it exists, is ready and AdManager allows it. It then records the showing and finishes
 * itself.
 */
package com.velvovia.vpn.app;

import android.os.Bundle;

import com.velvovia.vpn.ad.AdInstance;
import com.velvovia.vpn.ad.AdManager;
import com.velvovia.vpn.ad.AdShowThread;

import free.vpn.unblock.proxy.vpnmaster.R;

public class AdActivity extends BaseActivity {
    public static final String TAG = AdActivity.class.getSimpleName();

    private AdInstance ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
    }


    @Override
    protected void onResume() {
        super.onResume();
        ad = AdShowThread.getCurrentAd();
        // Any exception from show or markShown is swallowed, and finish still runs afterwards.
        if (ad != null && ad.isReady() && AdManager.canShowAd()) {
            try {
                ad.show();
                AdManager.markShown();
            } catch (Exception e) {
                // eat it
            }
        }

        finish();
    }
}
