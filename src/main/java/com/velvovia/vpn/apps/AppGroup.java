/*
 * A titled group of app tiles; the list is stored as passed, not copied.
 */
package com.velvovia.vpn.apps;

import java.util.List;

public class AppGroup {
    public String title;
    public List<AppInfo> apps;

    public AppGroup(String title, List<AppInfo> apps) {
        this.title = title;
        this.apps = apps;
    }
}
