package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.vpn.VpnManager;

import com.velvovia.vpn.app.VpnApplication;

/**
 * Adds connection traffic to a per-day byte counter kept in preferences.
 */
public class TrafficStatsReceiver extends BroadcastReceiver {
    public static final String TAG = TrafficStatsReceiver.class.getSimpleName();
    /**
     * Sent plus received bytes are cumulative for the current connection, so only the growth since
     * the last broadcast is added. Example: a previous total of 1000 and a new total of 1500 add
     * 500. Static, so that the receivers of several home screens count each byte once.
     */
    private static long lastTotalBytes = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!VpnManager.isConnected()) {
            // Reset on disconnect, by a traffic or status broadcast, so the next connection's
            // totals count from zero.
            lastTotalBytes = 0;
        } else if ("openvpn_broadcast_traffic".equals(action)) {
            long totalByteCount = VpnApplication.getPrefs().getLong("total_byte_count_today", 0);
            long totalBytes = intent.getLongExtra("sent", 0) + intent.getLongExtra("recv", 0);
            // A total below the last one comes from a new connection whose disconnect no broadcast
            // reported here, so it counts from zero.
            if (totalBytes < lastTotalBytes) {
                lastTotalBytes = 0;
            }
            totalByteCount = totalByteCount + totalBytes - lastTotalBytes;
            VpnApplication.getPrefs().edit().putLong("total_byte_count_today", totalByteCount).commit();
            lastTotalBytes = totalBytes;
        }
    }
}
