package com.velvovia.vpn.callback;

import co.mellevel.lib.model.Host;

/**
 * onRetry: another host or port is being tried; onConnected: connected, with the session name that
 * connect was given; onFailed: every host failed.
 */
public interface ConnectionCallback {
    void onRetry(boolean hostChanged, Host host);

    void onConnected(String session);

    void onFailed(int failCount);
}
