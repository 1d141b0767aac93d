/*
 * Runs one VPN connection attempt through VpnManager. It writes an OpenVPN client config for a
 * chosen host, binds the VPN service, and after failures tries the same host on its next port
 * before moving on to a host not yet tried. connect picks the first usable host, and tryNext posts
 * either a rotation or an error report. scheduleStats, after success, reports the connection
 * duration, tells the callback and clears the per-host fail counts. hostFailCounts is shared by
 * writeConfig, which takes its port index from it, and the rotation task, which raises it. The
 * lazily created singleton posts all of its tasks to a main-looper Handler.
 */
package com.velvovia.vpn.connect;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import co.mellevel.lib.vpn.VpnManager;
import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.device.ReportService;
import co.mellevel.lib.model.ConnInfo;
import co.mellevel.lib.model.Endpoint;
import co.mellevel.lib.model.Host;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.PriorPort;
import co.mellevel.lib.model.TcpPort;
import co.mellevel.lib.model.UdpPort;
import co.mellevel.lib.openvpn.OpenVpnService;

import com.stats.agent.StatsReporter;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.db.dao.UncommitConnDao;
import com.velvovia.vpn.background.RequestTask;
import com.velvovia.vpn.callback.ConnectionCallback;
import com.velvovia.vpn.callback.ItemCheckCallback;
import com.velvovia.vpn.ui.AnalyticsHelper;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.ConfigBuilder;
import com.velvovia.vpn.ui.FileUtils;
import com.velvovia.vpn.ui.Logger;
import com.umeng.analytics.MobclickAgent;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VpnConnector {
    private static final String TAG = VpnConnector.class.getSimpleName();
    private static VpnConnector instance;
    /**
     * Static and shared across attempts: how many times every host has failed.
     */
    private static int errorCount = 0;

    private Context appContext;
    private Handler mainHandler;
    private VpnManager vpnManager;
    private ServiceBinding serviceConnection;
    private UncommitConnDao connDao;

    private Host currentServer;
    private Port currentPort;
    private ConnectionCallback callback;

    /**
     * Cleared when a rotation cannot find or start a host, and set again by connect. While it is
     * false, tryNext reports an error instead of rotating.
     */
    private boolean canRetryHost = true;
    /**
     * Set when binding starts and again when the service connects; statsTask subtracts it from the
     * current time to get the reported duration.
     */
    private long lastConnectTime = 0;
    /**
     * Maps a host address to its failure count, which is also the index of the port writeConfig
     * uses next. For example, count 1 selects the host's second port. The number of entries is the
     * number of hosts tried, which findNextServer caps.
     */
    private Map<String, Integer> hostFailCounts;
    private String packageName;

    /**
     * Uses the application context, so the singleton does not hold an activity.
     */
    private VpnConnector() {
        appContext = VpnApplication.getInstance();
        vpnManager = VpnManager.getInstance(appContext);
        mainHandler = new Handler(appContext.getMainLooper());
        connDao = UncommitConnDao.getInstance(appContext);
        hostFailCounts = new HashMap<>();
        setupNotification();
    }

    public static VpnConnector getInstance() {
        if (instance == null) {
            synchronized (VpnConnector.class) {
                if (instance == null) {
                    instance = new VpnConnector();
                }
            }
        }
        return instance;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to open an activity from a non-activity context. Any
     * leftover service-stopped notification is cancelled.
     */
    private void setupNotification() {
        Intent intent = new Intent(appContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, 0);
        vpnManager.setContentIntent(pendingIntent);
        vpnManager.setNotificationTitle(appContext.getString(R.string.app_name));

        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(OpenVpnService.SERVICE_STOPPED_NOTIFICATION_ID);
    }

    /**
     * Acts only while bound. A failure in disconnect or unbind is printed and swallowed, so the
     * field is still cleared.
     */
    public void cleanupConnection() {
        if (serviceConnection != null) {
            try {
                vpnManager.disconnect();
                vpnManager.unbindService(serviceConnection);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            serviceConnection = null;
        }
    }

    /**
     * Resets the error count and retry flag, but not hostFailCounts, which only resetState clears
     * after a success.
     */
    public void connect(String packageName) {
        this.packageName = packageName;
        resetFailCount();

        // Falls back to the file that ServerListManager.selectServer saves when no list is held in
        // memory.
        if (GlobalState.servers == null || GlobalState.servers.size() == 0) {
            GlobalState.servers = FileUtils.loadList(Constants.SERVER_LIST_FILE);
        }

        // The service is bound only when a config file was written for some host; otherwise the
        // failure is reported as when every host failed.
        boolean connectSuccess = selectFirstServer();
        if (connectSuccess) {
            bindService();
        } else {
            // Posted to the main thread, like the retry path.
            mainHandler.post(errorReportTask);
        }
    }

    /**
     * Reuses an existing binding object rather than creating a second one.
     */
    private void bindService() {
        lastConnectTime = System.currentTimeMillis();
        if (serviceConnection == null) {
            serviceConnection = new ServiceBinding();
        }
        vpnManager.bindService(serviceConnection, true);
    }

    /**
     * Picks the first host that is online with a positive latency and whose config can be written.
     * A host whose config throws, for example an IOException for a non-Endpoint auth, is skipped.
     */
    private boolean selectFirstServer() {
        for (Host element : GlobalState.servers) {
            if (element.online && element.latency > 0) {
                try {
                    // On success writeConfig has also set currentServer, which the rotation task
                    // later starts from.
                    writeConfig(element);
                    return true;
                } catch (Exception e) {
                }
            }
        }
        return false;
    }


    /**
     * Removing before posting keeps at most one pending copy of the task. The returned value is
     * the flag as it stood before the posted task runs.
     */
    public boolean tryNext() {
        if (canRetryHost) {
            mainHandler.removeCallbacks(hostRotationTask);
            mainHandler.post(hostRotationTask);
        } else {
            mainHandler.removeCallbacks(errorReportTask);
            mainHandler.post(errorReportTask);
        }

        return canRetryHost;
    }

    /**
     * Waits 1000 ms and replaces any stats run still pending.
     */
    public void scheduleStats() {
        mainHandler.removeCallbacks(statsTask);
        mainHandler.postDelayed(statsTask,1000);
        OpenVpnService.clearConnectLog(null, 0,false);
    }

    /**
     * Clearing the counts means the next connect starts every host at its first port again.
     */
    private void resetState() {
        if (callback != null) {
            callback.onConnected(packageName);
        }

        if (hostFailCounts != null) {
            hostFailCounts.clear();
        }
    }

    /**
     * Throws before changing any state when the payload is not an Endpoint. If the fail count is
     * at least the number of ports, no port is chosen, the template's remote line is kept and
     * currentPort keeps its earlier value. Otherwise the port at index failCount is used; for
     * example, a host with two ports and count 1 uses ports.get(1).
     */
    private void writeConfig(Host element) throws IOException {
        try {
            // Any exception from logging is ignored so it cannot stop the config write.
            Logger.debug(TAG, "host is " + element.address + ", port count is " + element.getPorts().size());
        } catch (Exception e) {
        }

        if (!(element.payload instanceof Endpoint)) {
            throw new IOException("Invalid auth");
        }

        // Creating the entry at 0 means the host counts toward hostFailCounts.size() from its
        // first attempt.
        if (!hostFailCounts.containsKey(element.address)) {
            hostFailCounts.put(element.address, 0);
        }

        Port port = null;
        int failCount = hostFailCounts.get(element.address);
        if (failCount < element.getPorts().size()) {
            port = element.getPorts().get(failCount);
            currentPort = port;
        }

        Endpoint auth = (Endpoint) element.payload;
        vpnManager.setAuthName(auth.name);
        vpnManager.setAuthAddress(auth.address);
        String path = appContext.getCacheDir().getAbsolutePath() + File.separator + "client.conf";

        String content = ConfigBuilder.buildConfig();
        if (port != null) {
            Logger.debug(TAG, port.toString());
            if (port instanceof PriorPort) {
                PriorPort priorPort = (PriorPort) port;
                // The dot does not match line breaks, so every run from "remote" to the end of its
                // line is replaced. For example, port 443 with protocol udp gives "remote
                // <address> 443 udp".
                String regx = "remote(.*)";
                String remote = String.format(Locale.US, "remote %s %d %s", element.address, priorPort.port, priorPort.protocol);
                // These two lines come from the PriorPort's failures and label fields.
                content += String.format("\r\ncontrol-channel-mtu %d\r\n", priorPort.failures);
                content += String.format("obscure-key %s\r\n", priorPort.label);
                content = content.replaceAll(regx, remote);
            } else if (!(port instanceof TcpPort) && port instanceof UdpPort) {
                UdpPort udpPort = (UdpPort) port;
                String regx = "remote(.*)";
                String remote = String.format(Locale.US, "remote %s %d %s", element.address, udpPort.port, udpPort.protocol);
                content = content.replaceAll(regx, remote);
            }
            // Only the chosen port of this host ends up marked connected.
            port.connected = true;
            for (int i = 0; i < element.getPorts().size(); i++) {
                Port item = element.getPorts().get(i);
                if (item != port) {
                    item.connected = false;
                }
            }
        }

        // Adds an OpenVPN management interface on a unix socket in the cache dir. With
        // management-hold, OpenVPN waits for a release over that socket before it connects.
        content += "\r\nmanagement " + appContext.getCacheDir().getAbsolutePath() + "/mgmtsocket unix\r\n";
        content += "management-client\r\n";
        content += "management-query-passwords\r\n";
        content += "management-hold\r\n";
        content += "machine-readable-output\r\n";

        // The same file is overwritten for every host, and currentServer changes only after the
        // write succeeds.
        FileUtils.writeString(path, content, "UTF-8");
        currentServer = element;
    }

    private Runnable hostRotationTask = new Runnable() {
        @Override
        public void run() {
            // A false result stops further rotation, so the next tryNext reports an error instead.
            boolean canChange = reconnect();
            if (!canChange) {
                canRetryHost = false;
            }
        }

        // Retries the current host once, then moves on to a host not tried yet
        private boolean reconnect() {
            if (currentServer == null) {
                return false;
            }

            if (!hostFailCounts.containsKey(currentServer.address)) {
                hostFailCounts.put(currentServer.address, 0);
            }

            boolean changeHost = false;
            int failCount = hostFailCounts.get(currentServer.address);
            Host server;
            // Worked case: the first failure raises the count from 0 to 1, so the same host is
            // retried and writeConfig uses port index 1. The second failure raises it to 2, so a
            // host not in the map is taken. The old host's count stays at 2.
            failCount++;
            hostFailCounts.put(currentServer.address, failCount);
            if (failCount < 2) {
                changeHost = false;
                server = currentServer;
            } else {
                changeHost = true;
                server = findNextServer();
            }

            if (server == null) {
                return false;
            }

            try {
                // The old binding is torn down before the new config is written and the service is
                // bound again.
                cleanupConnection();
                writeConfig(server);
                bindService();
                if (callback != null) {
                    callback.onRetry(changeHost, server);
                }

                NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(OpenVpnService.SERVICE_STOPPED_NOTIFICATION_ID);

            } catch (Throwable t) {
                t.printStackTrace();
                return false;
            }

            return true;
        }

        // Offers no host once four or more hosts have entries. Hosts with negative latency are
        // skipped, but zero is allowed. Selected hosts are skipped only for a non-VIP session;
        // with no session they are allowed.
        private Host findNextServer() {
            if (GlobalState.servers == null || hostFailCounts.size() > 3) {
                return null;
            }

            for (Host element : GlobalState.servers) {
                if (element.latency < 0) {
                    continue;
                }

                if (GlobalState.session != null && !GlobalState.session.vip) {
                    if (element.selected) {
                        continue;
                    }
                }

                if (!hostFailCounts.containsKey(element.address)) {
                    return element;
                }
            }

            return null;
        }

    };

    private Runnable errorReportTask = new Runnable() {
        @Override
        public void run() {
            // errorCount is static and grows until connect resets it, so the callback receives the
            // running total of failures.
            errorCount++;
            if (callback != null && errorCount > 0) {
                callback.onFailed(errorCount);
            }

            // The same error event goes to all three analytics services, tagged with the country
            // code.
            MobclickAgent.onEvent(appContext, "stat_1_0_0_conn_vpn_error", AppUtils.getCountryCode(appContext));
            StatsReporter.onEvent(appContext, "stat_1_0_0_conn_vpn_error", AppUtils.getCountryCode(appContext));
            AnalyticsHelper.sendEvent("category_v_2_5_0_vpn_connect", "action_v_2_5_0_vpn_error", AppUtils.getCountryCode(appContext));
        }
    };

    private Runnable statsTask = new Runnable() {
        @Override
        public void run() {
            // The duration runs from the last bind or service connect until this task runs, which
            // is at least the 1000 ms delay after scheduleStats.
            if(currentServer != null) {
                long duration = System.currentTimeMillis() - lastConnectTime;
                new RequestTask(mainHandler,
                        AppUtils.buildConnReport(appContext, currentServer, duration),
                        reportListener).start();
            }

            // Runs even when no host is current.
            resetState();
            recordSuccess();
        }
    };

    private ItemCheckCallback reportListener = new ItemCheckCallback() {
        @Override
        public void onSubmitted(ConnInfo connInfo, boolean success) {
            // A report the server did not take is kept for PendingAppsThread to send again.
            if (!success) {
                connDao.insert(connInfo);
            }
        }
    };

    private class ServiceBinding implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // lastConnectTime is restarted here unless the manager reports state 8.
            int state = vpnManager.getState();
            if (state != 8) {
                lastConnectTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    }

    private void resetFailCount() {
        errorCount = 0;
        canRetryHost = true;
    }

    public void setCallback(ConnectionCallback callback) {
        this.callback = callback;
    }

    private Runnable startServiceTask = new Runnable() {
        @Override
        public void run() {
            appContext.startService(new Intent(appContext, ReportService.class));

        }
    };

    /**
     * Returns without doing anything unless writeConfig has set both a server and a port;
     * otherwise ReportService is started after 1000 ms.
     */
    public void startVpnServiceDelayed() {
        if (currentServer == null || currentPort == null) {
            return;
        }

        OpenVpnService.clearConnectLog(currentServer.address, currentPort.port,true);
        mainHandler.postDelayed(startServiceTask, 1000);
    }

    private void recordSuccess() {
        MobclickAgent.onEvent(appContext, "stat_1_0_0_conn_vpn_success", AppUtils.getCountryCode(appContext));
        StatsReporter.onEvent(appContext, "stat_1_0_0_conn_vpn_success", AppUtils.getCountryCode(appContext));
        AnalyticsHelper.sendEvent("category_v_2_5_0_vpn_connect", "action_v_2_5_0_vpn_success", AppUtils.getCountryCode(appContext));

        // The daily event is sent only when the stored time of the last success is not today. The
        // time is stored after every success, so only the first success of a day sends it.
        long statsTime = VpnApplication.getPrefs().getLong("conn_vpn_success", 0);
        boolean shouldStats = !AppUtils.isToday(statsTime);
        if (shouldStats) {
            String country = AppUtils.getCountryCode(appContext);
            // An empty country code is sent as "NULL".
            if (TextUtils.isEmpty(country)) {
                country = "NULL";
            }

            Map<String, String> map = new HashMap<>();
            map.put("country", country.toUpperCase());
            MobclickAgent.onEvent(appContext, "stat_2_7_0_conn_vpn_success", map);
            StatsReporter.onEvent(appContext, "stat_2_7_0_conn_vpn_success", null, map);
        }

        VpnApplication.getPrefs().edit().putLong("conn_vpn_success", System.currentTimeMillis()).commit();
    }

    public Host getCurrentServer() {
        return currentServer;
    }

    /**
     * Stored with commit, so the write finishes before this returns; isAutoConnect defaults to
     * false when the key is absent.
     */
    public static void setAutoConnect(boolean autoConnect) {
        VpnApplication.getPrefs().edit().putBoolean("auto_connect", autoConnect).commit();
    }

    public static boolean isAutoConnect() {
        return VpnApplication.getPrefs().getBoolean("auto_connect", false);
    }
}
