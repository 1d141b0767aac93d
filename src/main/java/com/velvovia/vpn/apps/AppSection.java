package com.velvovia.vpn.apps;

import android.view.View;

import java.util.List;

/**
 * One section of the home list: 0 search, 1 my apps, 2 divider, 3 popular row, 4 websites.
 */
public class AppSection {
    /**
     * Only its length, 5, is used. It sets the number of view types, so every type must stay below
     * it.
     */
    public static final int[] SPAN_SIZES = new int[5];

    public int type;
    public String title;
    public List<AppInfo> apps;
    public List<ListItem> items;
    private View view;

    public AppSection(int type) {
        this.type = type;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
