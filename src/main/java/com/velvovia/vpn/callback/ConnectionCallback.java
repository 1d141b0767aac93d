package com.velvovia.vpn.callback;

import co.mellevel.lib.model.Host;

/**
 * onResult: another host or port is being tried; onError: connected, with the session name that
 * connect was given; onCode: every host failed.
 */
public interface ConnectionCallback {
    void onResult(boolean hostChanged, Host host);

    void onError(String session);

    void onCode(int failCount);
}
