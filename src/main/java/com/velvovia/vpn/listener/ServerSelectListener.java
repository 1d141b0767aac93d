/*
 * Receives the app whose tile was chosen; VpnButton passes null instead.
 */
package com.velvovia.vpn.listener;

import com.velvovia.vpn.apps.AppInfo;

public interface ServerSelectListener {
    void onServerSelected(AppInfo app);
}
