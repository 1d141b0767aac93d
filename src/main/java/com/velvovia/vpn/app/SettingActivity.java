/*
 * Settings page that shows four switches loaded from preferences and writes each change straight
 * back, plus a back button and a link to the about page. Switch listeners are attached only after
 * setChecked, so loading the saved values fires no analytics or service calls. The floating window
 * switch also starts CheckP2pService with an open or close extra.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velvovia.vpn.service.CheckP2pService;
import com.velvovia.vpn.view.SwitchButton;
import com.stats.agent.StatsReporter;
import com.umeng.analytics.MobclickAgent;

import free.vpn.unblock.proxy.vpnmaster.R;

/**
 * Settings page.
 */
public class SettingActivity extends HorizontalActivity {
    private SwitchButton reconnectSwitch;
    private SwitchButton autoConnectSwitch;
    private SwitchButton vpnStartSwitch;
    private SwitchButton floatingWindowSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
    }

    private void initViews() {
        TextView textTitle = (TextView) findViewById(R.id.textview_common_title);
        textTitle.setText(R.string.settings_title);
        View backView = findViewById(R.id.title_left_layout);
        backView.setOnClickListener(clickListener);

        View textAboutUs = findViewById(R.id.textview_about_us);
        textAboutUs.setOnClickListener(clickListener);

        reconnectSwitch = (SwitchButton) findViewById(R.id.reconnect_btn);
        autoConnectSwitch = (SwitchButton) findViewById(R.id.connect_android_starts_btn);
        vpnStartSwitch = (SwitchButton) findViewById(R.id.connect_vpn_starts_btn);
        floatingWindowSwitch = (SwitchButton) findViewById(R.id.floating_window_btn);

        // Defaults when nothing is saved: reconnect on, connect on device start off, connect on
        // VPN start on, floating window on.
        boolean autoReconnect = VpnApplication.getPrefs().getBoolean("auto_reconnect", true);
        boolean autoConnectDeviceStart = VpnApplication.getPrefs().getBoolean("connect_when_mobile_starts", false);
        boolean autoConnectVpnStart = VpnApplication.getPrefs().getBoolean("connect_when_vpn_starts", true);
        boolean isWindowShowing = VpnApplication.getPrefs().getBoolean("floating_window_status", true);
        reconnectSwitch.setChecked(autoReconnect);
        autoConnectSwitch.setChecked(autoConnectDeviceStart);
        vpnStartSwitch.setChecked(autoConnectVpnStart);
        floatingWindowSwitch.setChecked(isWindowShowing);
        // Attached after the initial setChecked calls, so only user changes reach checkedListener.
        reconnectSwitch.setOnCheckedChangeListener(checkedListener);
        autoConnectSwitch.setOnCheckedChangeListener(checkedListener);
        vpnStartSwitch.setOnCheckedChangeListener(checkedListener);
        floatingWindowSwitch.setOnCheckedChangeListener(checkedListener);


    }

    /**
     * Handles the back area and the about-us link; clicks from any other view do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.title_left_layout) {
                onBackPressed();
            } else if (v.getId() == R.id.textview_about_us) {
                startActivity(new Intent(SettingActivity.this, AboutActivity.class));
            }
        }
    };

    /**
     * Dispatches by view id. Each branch commits its preference synchronously and reports the new
     * state as "on" or "off" to analytics.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.reconnect_btn) {
                VpnApplication.getPrefs().edit().putBoolean(
                        "auto_reconnect", isChecked).commit();
                MobclickAgent.onEvent(SettingActivity.this,
                        "stat_2_8_0_auto_reconnect",
                        isChecked ? "on" : "off");
                StatsReporter.onEvent(SettingActivity.this,
                        "stat_2_8_0_auto_reconnect",
                        isChecked ? "on" : "off");
            } else if (buttonView.getId() == R.id.connect_android_starts_btn) {
                // Stores whether to connect when the device starts; the preference is committed
                // before either analytics call.
                VpnApplication.getPrefs().edit().putBoolean("connect_when_mobile_starts", isChecked).commit();
                MobclickAgent.onEvent(SettingActivity.this,
                        "stat_2_8_0_auto_connect_device_start",
                        isChecked ? "on" : "off");
                StatsReporter.onEvent(SettingActivity.this,
                        "stat_2_8_0_auto_connect_device_start",
                        isChecked ? "on" : "off");
            } else if (buttonView.getId() == R.id.connect_vpn_starts_btn) {
                // Stores whether to connect when the VPN starts; it uses the same
                // commit-then-report order as the other switches.
                VpnApplication.getPrefs().edit().putBoolean("connect_when_vpn_starts", isChecked).commit();
                MobclickAgent.onEvent(SettingActivity.this,
                        "stat_2_8_0_auto_connect_vpn_start",
                        isChecked ? "on" : "off");
                StatsReporter.onEvent(SettingActivity.this,
                        "stat_2_8_0_auto_connect_vpn_start",
                        isChecked ? "on" : "off");
            } else if (buttonView.getId() == R.id.floating_window_btn) {
                // The service receives the new state as an "open" or "close" string extra before
                // the preference is saved.
                Intent i = new Intent(SettingActivity.this,
                        CheckP2pService.class);
                if (isChecked) {
                    i.putExtra("open_floating_window", "open");
                } else {
                    i.putExtra("open_floating_window", "close");
                }

                startService(i);

                VpnApplication.getPrefs().edit().putBoolean("floating_window_status", isChecked).commit();
                // This branch reports to MobclickAgent only; StatsReporter is not called here.
                MobclickAgent.onEvent(SettingActivity.this,
                        "stat_3_0_0_setting_float_window_status",
                        isChecked ? "on" : "off");
            }

        }
    };
}
