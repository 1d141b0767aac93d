/*
 * When a session exists, performs either the daily sign-in or the bonus claim against the server
 * on a worker thread, then posts the result to a PromoListener on the main thread. Without a
 * session nothing is requested and neither callback runs.
 */
package com.velvovia.vpn.background;

import android.os.Handler;

import co.mellevel.lib.device.GlobalState;

import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.apps.PromoInfo;

public class PromoFetchThread extends Thread {

    private boolean forceFetch;
    private PromoListener listener;
    /**
     * Written on the worker before the matching runnable is posted; the runnable then reads it on
     * the main thread.
     */
    private PromoInfo signInfo;
    private Handler handler;

    private Runnable signedInRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) listener.onSignedIn(signInfo);
        }
    };
    private Runnable bonusClaimedRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) listener.onBonusClaimed(signInfo);
        }
    };

    public PromoFetchThread(boolean forceFetch, PromoListener listener) {
        this.forceFetch = forceFetch;
        this.listener = listener;
        this.handler = new Handler(VpnApplication.getInstance().getMainLooper());
    }

    @Override
    public void run() {
        if (GlobalState.session != null) {
            // A forced fetch signs in and always ends in onSignedIn; otherwise the day's bonus is
            // claimed and it always ends in onBonusClaimed, whether or not the result is null.
            if (forceFetch) {
                signInfo = signIn();
                handler.post(signedInRunnable);
            } else {
                signInfo = claimSignInBonus();
                handler.post(bonusClaimedRunnable);
            }
        }
    }

    private PromoInfo signIn() {
        PromoInfo result = ServerApi.signIn();
        if (result != null) {
            // Only a non-null result replaces Constants.dailySignInfo, so a failed sign-in keeps
            // the earlier info while the listener still receives null.
            Constants.dailySignInfo = result;
        }
        return result;
    }

    private PromoInfo claimSignInBonus() {
        // Unlike signIn, this result is not stored in Constants.
        return ServerApi.claimSignInBonus();
    }

    public interface PromoListener {
        void onSignedIn(PromoInfo result);

        void onBonusClaimed(PromoInfo result);
    }
}
