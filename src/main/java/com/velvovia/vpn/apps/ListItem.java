package com.velvovia.vpn.apps;

import com.velvovia.vpn.adapter.WebsiteAdapter;

/**
 * A website row: iconRes holds its icon's drawable id, url the site URL, checkState its check
 * state (-1 none, 1 checking, 2 reached, 0 failed, 3 connected).
 */
public class ListItem {
    public String name;
    public int iconRes;
    public String url;
    public int checkState = -1;

    /**
     * Wraps WebsiteAdapter's website list in a new AppSection built with 4.
     */
    public static AppSection createSection() {
        AppSection section = new AppSection(4);
        section.items = WebsiteAdapter.getWebsites();
        return section;
    }
}
