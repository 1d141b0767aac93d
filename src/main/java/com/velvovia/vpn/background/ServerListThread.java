/*
 * Loads the VPN server list from the local cache or from the server on a worker thread, reports it
 * to a ServerListCallback on the main thread, and then pings the hosts in order on another thread
 * until one host's config loads. onStart is posted first. Then onUpdated is posted when the list
 * is null or empty, and otherwise onLoaded is posted with only the reachable hosts. With
 * forceRefresh the cache is skipped. The static running flag covers the loading part of run but
 * not the pinging.
 */
package com.velvovia.vpn.background;

import android.content.Context;
import android.os.Handler;

import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import co.mellevel.lib.vpn.VpnManager;
import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.model.Endpoint;
import co.mellevel.lib.model.Host;

import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.callback.ServerListCallback;
import com.velvovia.vpn.ui.ConfigBuilder;
import com.velvovia.vpn.ui.FileUtils;

public class ServerListThread extends Thread {
    public static final String TAG = ServerListThread.class.getSimpleName();
    /**
     * Set when run begins and cleared after the ping thread is started, so isRunning is false
     * between start and the first line of run.
     */
    private static boolean running = false;
    private List<Host> serverList;
    private ServerListCallback listener;
    private Context context;
    private Handler handler;
    private VpnManager vpnApi;
    private boolean forceRefresh;
    private Runnable onStartRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) listener.onStart();
        }
    };
    /**
     * Drops unreachable hosts on the main thread from a copy, since the ping thread reads serverList
     * at the same time; if all are dropped, onLoaded still gets an empty list.
     */
    private Runnable onResultRunnable = new Runnable() {
        @Override
        public void run() {
            List<Host> hosts = new ArrayList<>(serverList);
            boolean shouldValidate = serverList != null && serverList.size() > 0;
            if (shouldValidate) {
                Iterator<Host> iterator = hosts.iterator();
                while (iterator.hasNext()) {
                    Host host = iterator.next();
                    // Filtering uses each host's reachable flag as it stands when this runs on the
                    // main thread.
                    if (!host.reachable) {
                        iterator.remove();
                    }
                }
            }

            if (listener != null) listener.onLoaded(hosts);
        }
    };
    private Runnable onEmptyRunnable = new Runnable() {
        @Override
        public void run() {
            // Receives serverList as it is, which is null when neither the cache nor the fetch
            // produced a list.
            if (listener != null) listener.onUpdated(serverList);
        }
    };

    public ServerListThread(ServerListCallback callback, boolean forceRefresh) {
        this.context = VpnApplication.getInstance();
        this.listener = callback;
        this.handler = new Handler(context.getMainLooper());
        this.forceRefresh = forceRefresh;
        this.vpnApi = VpnManager.getInstance(context);
    }

    @Override
    public void run() {
        running = true;
        handler.post(onStartRunnable);
        try {
            if (forceRefresh) {
                fetchServers();
            } else {
                // The cache is used only when it holds at least one host; otherwise the list is
                // fetched.
                boolean hasCached = loadCachedServers();
                if (!hasCached) {
                    fetchServers();
                }
            }
        } catch (Throwable tr) {
            // A failed fetch is printed, and the empty-list callback below is then posted.
            tr.printStackTrace();
        }

        if (serverList == null || serverList.size() == 0) {
            handler.post(onEmptyRunnable);
        } else {
            handler.post(onResultRunnable);
        }

        // Pinging runs on its own thread over serverList, which the main thread no longer changes.
        new Thread(new PingTask()).start();
        // Cleared without waiting for pinging to finish.
        running = false;
    }

    private boolean loadCachedServers() {
        serverList = FileUtils.loadList(Constants.SERVER_LIST_FILE);
        // A missing or empty cache both count as having no cache.
        boolean result = serverList != null && serverList.size() != 0;
        if (result) {
            MobclickAgent.onEvent(VpnApplication.getInstance(), "stat_2_6_5_check_server_type_cache");
            com.stats.agent.StatsReporter.onEvent(VpnApplication.getInstance(), "stat_2_6_5_check_server_type_cache");
        }
        return result;
    }

    private void fetchServers() throws InterruptedException, IOException {
        if (GlobalState.session == null) {
            // The return value of activate is not kept here; requestServerList below uses whatever
            // GlobalState.session holds afterwards.
            vpnApi.activate(null);
        }

        // When this returns false, serverList keeps what loadCachedServers left, or null after a
        // forced refresh.
        if (vpnApi.requestServerList(GlobalState.session)) {
            serverList = vpnApi.getServerList();
        }
    }

    private class PingTask implements Runnable {
        @Override
        public void run() {
            if (serverList == null || serverList.size() == 0) return;

            for (int i = 0; i < serverList.size(); i++) {
                // Stops at the first host whose config downloads and loads. For example, if host 0
                // fails and host 1 succeeds, host 2 is never contacted.
                if (pingServer(i)) {// found first validate server
                    break;
                }
            }
        }
    }

    private boolean pingServer(int i) {
        Host host = serverList.get(i);
        boolean reached = false;
        // A host whose payload is not an Endpoint is skipped as not reached.
        if (!(host.payload instanceof Endpoint)) {
            return false;
        }
        Endpoint endpoint = (Endpoint) host.payload;
        InputStream stream = null;
        try {
            URL url = new URL(endpoint.path);
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            // The connect and each read wait at most 10 s, so a dead host does not stall the loop
            // indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();

            stream = connection.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while (true) {
                len = stream.read(buf);
                if (-1 == len) break;
                bos.write(buf, 0, len);
            }
            // Decoded with the platform's default charset.
            String config = new String(bos.toByteArray());
            // If load throws, reached stays false and the loop moves on to the next host.
            ConfigBuilder.load(config);
            reached = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether the download succeeded or failed.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return reached;
    }

    public static boolean isRunning() {
        return running;
    }
}
