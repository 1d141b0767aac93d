package com.velvovia.vpn.callback;

import co.mellevel.lib.model.Host;

/**
 * onRetry: another host or port is being tried; onConnected: connected, with the package name that
 * connect was given (the app to open, or null); onFailed: every host failed.
 */
public interface ConnectionCallback {
    /**
     * hostChanged is false when only another port of the same host is tried.
     */
    void onRetry(boolean hostChanged, Host host);

    void onConnected(String packageName);

    void onFailed(int failCount);
}
