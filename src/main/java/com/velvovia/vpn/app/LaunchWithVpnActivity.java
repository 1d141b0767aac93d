/*
 * Asks whether another app, named by the package_name extra, should be opened through the VPN.
 * onCreate stores the package in a static field and binds the service. Once the service is
 * connected, the binder receives the package and the dialog appears. Each of the three answers
 * stores a choice or hands the package on through a shared constant, sends the same analytics
 * event with its own label, and finishes; onDestroy then unbinds.
 */
package com.velvovia.vpn.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.apps.LaunchRecord;
import com.velvovia.vpn.callback.CheckP2pBinder;
import com.velvovia.vpn.service.CheckP2pService;
import com.velvovia.vpn.ui.DialogHelper;
import com.umeng.analytics.MobclickAgent;

import free.vpn.unblock.proxy.vpnmaster.R;

/**
 * Launch with VPN Activity
 */
public class LaunchWithVpnActivity extends BaseActivity {
    /**
     * Static, so the value is shared by all instances and a later launch overwrites it; the dialog
     * callbacks read it when the user answers.
     */
    private static String packageName;
    private CheckP2pBinder p2pBinder;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            p2pBinder = (CheckP2pBinder) iBinder;

            // The dialog waits for the connection, so it appears only after the service is bound
            // and has been given the package.
            if (p2pBinder != null) {
                p2pBinder.setPackageName(packageName);
            }

            // Without the extra no dialog is shown, and nothing here finishes the activity.
            if (packageName != null) {
                showLaunchDialog();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transparent);

        packageName = getIntent().getStringExtra("package_name");
        bindP2pService();
    }

    private void bindP2pService() {
        Intent intent = new Intent(this, CheckP2pService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void showLaunchDialog() {
        DialogHelper.showDialogFull(this, 9,
                getString(R.string.launch_with_vpn_dialog_title),
                getString(R.string.launch_with_vpn_dialog_message),
                getString(R.string.launch_with_vpn_dialog_connect),
                getString(R.string.launch_with_vpn_dialog_remind_later),
                getString(R.string.launch_with_vpn_dialog_no),
                0,
                dialogListener,
                0, true);
    }

    private DialogHelper.DialogCallback dialogListener = new DialogHelper.DialogCallback() {
        @Override
        public void onPositive(int requestCode) {
            // The package is left in a shared field rather than passed in the intent that opens
            // the main screen.
            Constants.pendingLaunchPackage = packageName;
            Intent intent = new Intent(LaunchWithVpnActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Both reporters receive the same event name, and the label tells the three answers
            // apart.
            MobclickAgent.onEvent(LaunchWithVpnActivity.this, "stat_2_2_3_launch_with_vpn", "yes");
            com.stats.agent.StatsReporter.onEvent(LaunchWithVpnActivity.this, "stat_2_2_3_launch_with_vpn", "yes");
            finish();
        }

        @Override
        public void onNeutral(int requestCode) {
            LaunchRecord.setNeverAsk(packageName);
            MobclickAgent.onEvent(LaunchWithVpnActivity.this, "stat_2_2_3_launch_with_vpn", "no");
            com.stats.agent.StatsReporter.onEvent(LaunchWithVpnActivity.this, "stat_2_2_3_launch_with_vpn", "no");
            finish();
        }

        @Override
        public void onNegative(int requestCode) {
            LaunchRecord.setRemindLater(packageName);
            MobclickAgent.onEvent(LaunchWithVpnActivity.this, "stat_2_2_3_launch_with_vpn", "remind later");
            com.stats.agent.StatsReporter.onEvent(LaunchWithVpnActivity.this, "stat_2_2_3_launch_with_vpn", "remind later");
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        // Unbinds the same connection object that bindP2pService passed to bindService.
        unbindService(serviceConnection);

        super.onDestroy();
    }
}
