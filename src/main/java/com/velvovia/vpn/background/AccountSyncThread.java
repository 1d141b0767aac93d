/*
 * Reports an action and its parameters to the server on a worker thread, stores the traffic and
 * time balances that come back in preferences, and passes the result to an AccountListener. run
 * first activates the VPN library if it is not yet activated, putting the session into the shared
 * GlobalState. It calls applyAccount only when a session exists, so no report is sent without one.
 * The listener is called through a Handler made in the constructor, so it runs on the thread that
 * created this object, not on the worker.
 */
package com.velvovia.vpn.background;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import co.mellevel.lib.vpn.VpnManager;
import co.mellevel.lib.device.GlobalState;

import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.apps.TimeWindow;

public class AccountSyncThread extends Thread {
    protected String action;
    protected Map<String, Object> params;
    private Context context;
    private VpnManager vpnApi;
    private AccountListener listener;
    private Handler handler;

    public AccountSyncThread(String action, Map<String, Object> params, AccountListener listener) {
        this.context = VpnApplication.getInstance();
        this.action = action;
        this.params = params;
        // A Handler built without a looper binds to the looper of the constructing thread, so this
        // object must be created on a thread that has a looper, such as the main thread.
        this.handler = new Handler();
        this.listener = listener;
        this.vpnApi = VpnManager.getInstance(context);
    }

    @Override
    public void run() {
        if (!vpnApi.isActivated()) {
            // The activate result replaces GlobalState.session even when it is null, and the check
            // below then skips the report.
            GlobalState.session = vpnApi.activate(null);
        }

        if (GlobalState.session != null) {
            applyAccount();
        }
    }

    protected boolean applyAccount() {
        // A null window means the report failed: nothing is stored, the listener is not called and
        // false is returned.
        final TimeWindow window = ServerApi.reportBonus(action, context.getPackageName(), params);

        boolean success = false;
        if (window != null) {
            success = true;
            // anything below -1 is treated as zero
            if (window.remainTraffic < -1) {
                // For example, -5 becomes 0, while -1 is kept as it is.
                window.remainTraffic = 0;
            }

            // commit writes synchronously, which is acceptable on this worker, and it completes
            // before the listener is posted, so the listener runs after the new balances are
            // stored.
            VpnApplication.getPrefs().edit()
                    .putLong("remain_traffic", window.remainTraffic)
                    .putLong("remain_time", window.remainTime)
                    .commit();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAccountUpdated(window);
                    }
                }
            });
        }

        return success;
    }

    public interface AccountListener {
        void onAccountUpdated(TimeWindow window);
    }
}
