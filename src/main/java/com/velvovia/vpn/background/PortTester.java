/*
 * Runs one port-probe pass over a host list on a background thread and applies the outcome on the
 * main thread. The result step sorts the hosts and logs a success or failure analytics event. It
 * then updates the blacklist file and the unavailable-server list before calling the listener's
 * onClose. The blacklist persists across passes in blacklist_servers.ser: each failing pass
 * appends another copy of a host's address, and the number of copies decides which hosts become
 * unavailable. Preference timestamps, checked through AppUtils.isTimeExpired, gate ping reporting
 * and the unavailable-list refresh.
 */
package com.velvovia.vpn.background;

import android.content.Context;
import android.os.Handler;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.model.Host;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.probe.PortProber;
import co.mellevel.lib.vpn.VpnManager;
import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.callback.ActionCallback;
import com.velvovia.vpn.connect.ServerListManager;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.FileUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PortTester extends Thread {
    public static final String TAG = PortTester.class.getSimpleName();

    private List<Host> servers;
    private ActionCallback listener;
    private Context context;
    private Handler mainHandler;

    private ServerListManager serverManager;

    public PortTester(List<Host> servers, ActionCallback listener) {
        this.context = VpnApplication.getInstance();
        this.mainHandler = new Handler(context.getMainLooper());

        this.servers = servers;
        this.listener = listener;
        this.serverManager = ServerListManager.getInstance();
    }

    /**
     * onOpen and the result step run on the main looper, while probing and reporting stay on this
     * thread. The result post is queued only after probeServers returns. If probing throws, the
     * exception is printed and the pass ends, so onClose is never posted.
     */
    public void run() {
        try {
            mainHandler.post(startListenerRunnable);

            probeServers();

            mainHandler.post(postResultRunnable);

            reportPingResults();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Runnable startListenerRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) listener.onOpen();
        }
    };

    private Runnable postResultRunnable = new Runnable() {
        @Override
        public void run() {
            // With a null or empty list, the sort, analytics and blacklist steps are skipped, but
            // onClose still fires.
            if (servers != null && servers.size() > 0) {
                servers = serverManager.sortServers(servers);
                boolean firstLaunch = VpnApplication.getPrefs().getBoolean("is_first_launch", true);

                // The event choice checks GlobalState.servers, not this pass's list.
                // is_first_launch reads as true when the preference was never written.
                if (serverManager.countActiveServers(GlobalState.servers)) {
                    if (firstLaunch) {
                        MobclickAgent.onEvent(VpnApplication.getInstance(), "stat_2_6_4_port_test_success_first_launch");
                    } else {
                        MobclickAgent.onEvent(VpnApplication.getInstance(), "stat_2_6_4_port_test_success");
                    }
                } else {
                    if (firstLaunch) {
                        MobclickAgent.onEvent(VpnApplication.getInstance(), "stat_2_6_4_port_test_failed_first_launch");
                    } else {
                        MobclickAgent.onEvent(VpnApplication.getInstance(), "stat_2_6_4_port_test_failed");
                    }
                }

                updateBlacklist();
                refreshUnavailableServers();
            }

            if (listener != null) {
                listener.onClose();
            }
        }
    };

    /**
     * Returns early for a null or empty list. Otherwise the same Host objects are handed to a new
     * PortProber and started.
     */
    private void probeServers() throws InterruptedException {
        if (servers == null || servers.size() == 0) {
            return;
        }

        PortProber prober = new PortProber();
        prober.setHosts(servers);
        prober.start();
    }

    private void saveBlacklist(ArrayList<String> servers) {
        FileUtils.saveList(servers, "blacklist_servers.ser");
    }

    private ArrayList<String> loadBlacklist() {
        return FileUtils.loadList("blacklist_servers.ser");
    }

    /**
     * Flattens every host's ports into one list for ServerApi.reportPingTest, sent only when the
     * stored time counts as expired; a missing preference reads as 0.
     */
    private void reportPingResults() {
        if (servers == null) return;
        long lastReportTime = VpnApplication.getPrefs().getLong("port_test_result_time_stamp", 0);
        if (AppUtils.isTimeExpired(lastReportTime)) {
            List<Port> ports = new ArrayList<>();
            for (Host server : servers) {
                ports.addAll(server.getPorts());
            }
            ServerApi.reportPingTest(ports);
        }
        // Written after every pass that reaches here, whether or not a report went out.
        VpnApplication.getPrefs().edit().putLong("port_test_result_time_stamp", System.currentTimeMillis()).commit();
    }

    private void updateBlacklist() {
        if (servers == null || servers.size() == 0) return;

        ArrayList<String> blacklistServers = loadBlacklist();
        for (Host server : servers) {
            // Selected, fallback and weight -1 hosts stay out of the bookkeeping. For the rest,
            // latency -1 appends another copy of the address, so repeated failures build up
            // duplicates. Any other latency removes just one copy, since ArrayList.remove(Object)
            // drops only the first match.
            if (!server.selected && !server.fallback && server.weight != -1) {
                if (server.latency == -1) {
                    blacklistServers.add(server.address);
                } else {
                    blacklistServers.remove(server.address);
                }
            }
        }

        saveBlacklist(blacklistServers);
    }

    private void refreshUnavailableServers() {
        if (servers == null || servers.size() == 0) return;

        ArrayList<String> blacklistServers = loadBlacklist();
        ArrayList<String> unavailableServers = VpnManager.getUnavailableServers();
        long lastTimeStamp = VpnApplication.getPrefs().getLong("refresh_unavailable_servers_timestamp", 0);
        if (AppUtils.isTimeExpired(lastTimeStamp)) {
            // Servers blacklisted more than once become unavailable
            ArrayList<String> repeatedServers = new ArrayList<>();
            // Example: blacklist [a, b, a, c]. At i=0 the count reaches 2 at j=2, and since the
            // check sits in the inner loop, a is added again at j=3, giving [a, a]. Later values
            // of i find no further match. Duplicates are collapsed by removeDuplicates below.
            for (int i = 0; i < blacklistServers.size(); i++) {
                String ip = blacklistServers.get(i);
                int count = 1;
                for (int j = i + 1; j < blacklistServers.size(); j++) {
                    String otherIp = blacklistServers.get(j);
                    if (ip.equals(otherIp)) {
                        ++count;
                    }

                    if (count >= 2) {
                        repeatedServers.add(ip);
                    }
                }
            }

            // ArrayList.addAll returns true only when repeatedServers is non-empty, so the refresh
            // timestamp advances only when at least one address was added.
            if (unavailableServers.addAll(repeatedServers)) {
                VpnApplication.getPrefs().edit().putLong("refresh_unavailable_servers_timestamp", System.currentTimeMillis()).commit();
            }
            removeDuplicates(unavailableServers);
            VpnManager.setUnavailableServers(unavailableServers);
        } else {
            removeDuplicates(blacklistServers);
        }
    }

    /**
     * Keeps the first occurrence of each value and removes later ones in place. j scans downward
     * from the end, so a removal never shifts an index still to be visited.
     */
    private void removeDuplicates(ArrayList<String> list) {
        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = list.size() - 1; j > i; j--) {
                if (list.get(i).equals(list.get(j))) {
                    list.remove(j);
                }
            }
        }
    }
}
