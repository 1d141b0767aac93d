package com.velvovia.vpn.connect;

import co.mellevel.lib.model.Host;

import java.util.List;

/**
 * Re-groups the server list after a favourite is toggled, as ServerListManager groups it.
 */
public class FavouriteManager {
    private static final FavouriteManager instance = new FavouriteManager();

    public static FavouriteManager getInstance() {
        return instance;
    }

    /**
     * Delegates, so favourites and the full list always share ServerListManager's grouping.
     */
    public List<Host> sortServers(List<Host> servers) {
        return ServerListManager.getInstance().sortServers(servers);
    }
}
