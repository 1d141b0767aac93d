/*
 * Groups a list of hosts into favourite, selected and remaining rows, picks the host to connect
 * to, and records that pick in preferences and the list in GlobalState.servers and a file.
 * fetchServers and refreshServers only store a callback and start ServerListThread or PortTester,
 * which read it. sortServers rebuilds the caller's list in place and then calls selectServer,
 * which reads the list that sortServers has just published globally. countActiveServers caches the
 * count of hosts with a positive latency for getServerCount. The single lazily created instance
 * owns the three grouping lists, so every call shares them.
 */
package com.velvovia.vpn.connect;

import android.text.TextUtils;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.model.Host;

import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.background.PortTester;
import com.velvovia.vpn.background.ServerListThread;
import com.velvovia.vpn.callback.ActionCallback;
import com.velvovia.vpn.callback.ServerListCallback;
import com.velvovia.vpn.ui.FileUtils;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerListManager {
    public static final String TAG = ServerListManager.class.getSimpleName();
    private static ServerListManager instance;
    private ServerListCallback serverListCallback;
    private ArrayList<Host> availableServers = new ArrayList<>();
    private ArrayList<Host> favoriteServers = new ArrayList<>();
    private ArrayList<Host> normalServers = new ArrayList<>();
    private int serverCount = 0;
    private boolean hasServers=false;
    private ActionCallback portTestCallback;

    private ServerListManager() {
    }

    /**
     * Creates the single instance on the first call; the second null check inside the lock keeps
     * two threads that both saw null from each creating one.
     */
    public static ServerListManager getInstance() {
        if (instance == null) {
            synchronized (ServerListManager.class) {
                if (instance == null) {
                    instance = new ServerListManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取服务器列表
     */
    public void fetchServers(ServerListCallback callback, boolean refresh) {
        // The callback must be stored before the thread starts, because runServerListThread passes
        // the field, not the argument.
        setServerListCallback(callback);
        runServerListThread(refresh);
    }

    private void setServerListCallback(ServerListCallback callback) {
        this.serverListCallback = callback;
    }

    private void runServerListThread(boolean refresh) {
        new ServerListThread(serverListCallback,refresh).start();
    }

    public void refreshServers(List<Host> data, ActionCallback callback) {
        // Stored first, because sortServersAsync hands the field to PortTester.
        setPortTestCallback(callback);
        sortServersAsync(data);
    }

    private void setPortTestCallback(ActionCallback callback) {
        portTestCallback = callback;
    }

    private void sortServersAsync(List<Host> data) {
        PortTester tester = new PortTester(data, portTestCallback);
        tester.start();
    }

    /**
     * 对服务器列表分组排序，并选择服务器
     * @return  排序后的服务器列表，data 为 null 时返回 null
     */
    public List<Host> sortServers(List<Host> data) {
        if (data == null) {
            return null;
        }
        // 上次选中的服务器
        String lastServer = VpnApplication.getPrefs().getString("checked_server", "");
        // These lists are fields reused on every call, so results from an earlier sort must be
        // dropped first.
        favoriteServers.clear();
        availableServers.clear();
        normalServers.clear();

        for (Host host : data) {
            // This only ever sets online to true; selectServer later resets the flag for each
            // weight-1 host it passes.
            if (!TextUtils.isEmpty(host.address) && host.address.equals(lastServer)) {
                host.online = true;
            }
            if (host.selected) {
                availableServers.add(host);
            }
           // A host counts as a favourite when a tested entry in the previous global list has the
           // same address. Setting host.tested here also keeps it out of normalServers below.
           if (GlobalState.servers != null) {
                for (Host globalHost : GlobalState.servers) {
                    if (globalHost.tested) {
                        if (globalHost.address.equals(host.address)) {
                            host.tested = true;
                            favoriteServers.add(host);
                        }
                    }
                }
            }
            // Only weight-1 hosts that are neither selected nor tested fall into the remaining
            // group.
            if((host.weight==1)&&(!host.selected)&&(!host.tested)){
                normalServers.add(host);
            }
        }
        // Each group is ordered by Host's own comparison.
        Collections.sort(availableServers);
        Collections.sort(favoriteServers);
        Collections.sort(normalServers);

        // The caller's list is emptied and refilled, so the caller sees the grouped result in the
        // same object that is returned.
        data.clear();
        // A host that is both selected and tested is kept only under favourites.
        availableServers.removeAll(favoriteServers);
        favoriteServers.removeAll(availableServers);

        // Header rows are plain Hosts with weight -1 and only a name. The final list reads:
        // favourites header, favourites, servers header, selected hosts, remaining hosts.
        Host tag = new Host();
        tag.name = VpnApplication.getInstance().getResources().getString(R.string.tag_favourite_server);
        tag.weight = -1;
        data.add(tag);
        data.addAll(favoriteServers);

        tag = new Host();
        tag.name = VpnApplication.getInstance().getResources().getString(R.string.vpn_servers);
        tag.weight = -1;
        data.add(tag);

        data.addAll(availableServers);
        data.addAll(normalServers);
        // This must be published before selectServer, which iterates GlobalState.servers.
        GlobalState.servers = data;
        selectServer();
        return data;
    }

    /**
     * The first pass takes the last checked host if it has a positive latency. Otherwise the
     * second pass takes the first weight-1 host with a positive latency; a non-VIP or missing
     * session skips selected hosts. For example, with [selected A, plain B], both at latency 50, a
     * VIP gets A and anyone else gets B. Returns null if nothing qualifies.
     */
    public Host selectServer() {
        boolean serverSelected = false;
        String lastServer = VpnApplication.getPrefs().getString("checked_server", "");
        Host selected = null;
        // 首先选中上次连接的服务器
        for (Host host : GlobalState.servers) {
            // Header rows and any host whose weight is not 1 are never chosen.
            if (host.weight != 1) {
                continue;
            }
            host.online = host.address.equals(lastServer);
            if (host.online && host.latency > 0) {
                selected = host;
                serverSelected = true;
                break;
            }
        }
        if (!serverSelected) {
            // 上次连接的服务器不可用，则选择第一个可用的
            for (Host host : GlobalState.servers) {
                if (host.weight != 1) {
                    continue;
                }
                // For a VIP session the two checks together accept any host with a positive
                // latency, selected or not.
                if (GlobalState.session != null && GlobalState.session.vip) {
                    if (host.selected && host.latency > 0) {
                        host.online = true;
                        selected = host;
                        break;
                    }

                    if (!host.selected && host.latency > 0) {
                        host.online = true;
                        selected = host;
                        break;
                    }
                } else {
                    if (!host.selected && host.latency > 0) {
                        host.online = true;
                        selected = host;
                        break;
                    }
                }
            }
        }
        if (selected != null) {
            String host = selected.address;
            VpnApplication.getPrefs().edit().putString("checked_server", host).commit();
        }
        // The list is saved on every call, even when no host was chosen.
        FileUtils.saveList(GlobalState.servers, Constants.SERVER_LIST_FILE);

        return selected;
    }

    public int getServerCount() {
        return serverCount;
    }

    /**
     * Counts hosts with a positive latency and returns whether there was at least one; a null or
     * empty list gives zero and false.
     */
    public  boolean countActiveServers(List<Host> data) {
        serverCount = 0;
        hasServers = false;
        if (data != null) {
            for (Host host : data) {
                if (host.latency > 0) {
                    hasServers = true;
                    serverCount++;
                }
            }
        }

        return hasServers;
    }
}
