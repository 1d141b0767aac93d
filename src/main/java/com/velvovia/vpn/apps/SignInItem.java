package com.velvovia.vpn.apps;

import android.view.View;

/**
 * One day of the sign-in row; status 0 open, 1 signed, -1 locked.
 */
public class SignInItem {
    public int day;
    public int bonus;
    public int status;
    private View view;

    public View getView() {
        return view;
    }

    /**
     * Keeps the view that shows this day; getView returns it.
     */
    public void setView(View view) {
        this.view = view;
    }
}
