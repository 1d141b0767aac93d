package com.velvovia.vpn.apps;

/**
 * The "add apps" tile at the end of the user's apps.
 */
public class AddAppItem extends AppInfo {
}
