/*
 * Callbacks for server list loading: a start signal, a first list, then updates.
 */
package com.velvovia.vpn.callback;

import co.mellevel.lib.model.Host;

import java.util.List;

public interface ServerListCallback {
    void onStart();

    void onLoaded(List<Host> servers);

    void onUpdated(List<Host> servers);
}
