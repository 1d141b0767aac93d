package com.velvovia.vpn.apps;

import com.velvovia.vpn.app.VpnApplication;

import free.vpn.unblock.proxy.vpnmaster.R;

/**
 * The "add apps" tile at the end of the user's apps.
 */
public class AddAppItem extends AppInfo {
    {
        // packageName stays null, so isRemovable is false for this tile.
        appName = VpnApplication.getInstance().getString(R.string.main_app_add);
        iconUrl = "assets://icons/add.png";
    }
}
