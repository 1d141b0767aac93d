/*
 * Drives a VpnConnector connection attempt and stops itself when an "openvpn_broadcast_status"
 * broadcast reports an outcome. Status -1 or 0 stops at once; 9 asks the connector to try the next
 * option and stops when tryNext returns false; 8 schedules stats and then stops. Other values keep
 * it running, and each start command calls connect(null) again.
 */
package com.velvovia.vpn.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.velvovia.vpn.connect.VpnConnector;

public class VpnStatusService extends Service {
    public static final String TAG = VpnStatusService.class.getSimpleName();
    private VpnConnector connector;
    private boolean receiverRegistered = false;

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("status", 0);
            if (status == -1 || status == 0) {
                stopSelf();
            } else if (status == 9) {
                if (!connector.tryNext()) {
                    stopSelf();
                }
            } else if (status == 8) {
                connector.scheduleStats();
                stopSelf();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fetched again on every start, and the receiver uses whichever instance was fetched last.
        connector = VpnConnector.getInstance();
        // Registered on the first start command only, as onDestroy unregisters it once.
        if (!receiverRegistered) {
            registerReceiver(statusReceiver, new IntentFilter("openvpn_broadcast_status"));
            receiverRegistered = true;
        }
        connector.connect(null);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onStartCommand registered once; the registered flag makes
        // sure there is only a single registration to undo.
        unregisterReceiver(statusReceiver);
    }
}
