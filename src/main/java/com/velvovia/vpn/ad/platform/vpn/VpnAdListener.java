/*
 * Events VpnAdManager fires for ad load, display, click and close.
 */
package com.velvovia.vpn.ad.platform.vpn;

public interface VpnAdListener {
    public void onLoadFailed();

    public void onClicked();

    public void onOpened();

    public void onLoaded();

    public void onClosed();
}
