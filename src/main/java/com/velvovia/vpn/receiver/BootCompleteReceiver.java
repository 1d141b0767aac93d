/*
 * On every broadcast it receives, without checking the action, starts AuthorityActivity when the
 * "connect_when_mobile_starts" preference is true, which defaults to false.
 */
package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvovia.vpn.app.AuthorityActivity;
import com.velvovia.vpn.app.VpnApplication;

/**
 * 开机启动广播
 */
public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final boolean connectOnStart = VpnApplication.getPrefs().getBoolean("connect_when_mobile_starts", false);
        if (connectOnStart) {
            Intent tunnel = new Intent(context, AuthorityActivity.class);
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            tunnel.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(tunnel);
        }
    }

}
