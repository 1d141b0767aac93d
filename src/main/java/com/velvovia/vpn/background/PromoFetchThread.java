package com.velvovia.vpn.background;

import android.os.Handler;

import co.mellevel.lib.device.GlobalState;

import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.apps.PromoInfo;

/**
 * Loads promo info only when a session exists; without one, no callback fires at all.
 */
public class PromoFetchThread extends Thread {

    private boolean forceFetch;
    private PromoListener listener;
    private PromoInfo signInfo;
    private Handler handler;

    private Runnable onSuccessRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) listener.onPromoLoaded(signInfo);
        }
    };
    private Runnable onFailRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) listener.onPromoFailed(signInfo);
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
            // forced fetch always ends in onPromoLoaded and a status fetch always in onPromoFailed,
            // whether or not the result is null.
            if (forceFetch) {
                signInfo = signIn();
                handler.post(onSuccessRunnable);
            } else {
                signInfo = fetchSignInStatus();
                handler.post(onFailRunnable);
            }
        }
    }

    private PromoInfo signIn() {
        PromoInfo result = ServerApi.signIn();
        if (result != null) {
            // Only a non-null result replaces the shared promo info.
            Constants.dailySignInfo = result;
        }
        return result;
    }

    private PromoInfo fetchSignInStatus() {
        return ServerApi.fetchSignInStatus();
    }

    public interface PromoListener {
        void onPromoLoaded(PromoInfo result);

        void onPromoFailed(PromoInfo result);
    }
}
