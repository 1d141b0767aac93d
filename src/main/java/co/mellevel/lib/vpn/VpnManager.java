package co.mellevel.lib.vpn;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.provider.Settings.Secure;

import co.mellevel.lib.callback.Callback;
import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.device.ServerConfig;
import co.mellevel.lib.model.ConnInfo;
import co.mellevel.lib.model.DailyStats;
import co.mellevel.lib.model.Endpoint;
import co.mellevel.lib.model.Host;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.PriorPort;
import co.mellevel.lib.model.Settings;
import co.mellevel.lib.model.Span;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.openvpn.TcpForwardServer;
import co.mellevel.lib.openvpn.TcpForwardServer.ForwardStrategy;
import co.mellevel.lib.probe.SecureHttpClient;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls the VPN service, keeps the per-app forward strategies and talks to the API server.
 */
public class VpnManager {

    private static VpnManager instance;
    private static boolean googleLike;

    private Context context;
    private SharedPreferences strategies;
    private SharedPreferences prefs;
    private int productId;
    private PendingIntent contentIntent;
    private String notificationTitle;
    private TcpForwardServer forwardServer;
    private List<Host> serverList;

    private VpnManager(Context context) {
        this.context = context.getApplicationContext();
        strategies = this.context.getSharedPreferences("forward_strategy", Context.MODE_PRIVATE);
        prefs = this.context.getSharedPreferences("vpn_manager", Context.MODE_PRIVATE);
        // Every new service session gets the notification to show when it stops.
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("status", -1) == 3 && !intent.hasExtra("error")) {
                    OpenVpnService.setStoppedNotification(new Notification.Builder(context)
                            .setSmallIcon(android.R.drawable.stat_sys_warning)
                            .setContentTitle(notificationTitle)
                            .setContentIntent(contentIntent).getNotification());
                }
            }
        }, new IntentFilter(OpenVpnService.BROADCAST_SERVICE_STATUS));
    }

    public static synchronized VpnManager getInstance(Context context) {
        if (instance == null) {
            instance = new VpnManager(context);
        }
        return instance;
    }

    public static VpnManager getInstance() {
        return instance;
    }

    public void init(int productId) {
        this.productId = productId;
    }

    // ---- service control

    public static boolean isConnected() {
        return OpenVpnService.isConnected();
    }

    public int getState() {
        return OpenVpnService.getVpnStatus();
    }

    public Intent getPrepareIntent() {
        return VpnService.prepare(context);
    }

    public void resetState() {
        OpenVpnService.removeStoppedNotification(context);
    }

    public void setContentIntent(PendingIntent intent) {
        contentIntent = intent;
        OpenVpnService.setConfigIntent(intent);
    }

    public void setNotificationTitle(String title) {
        notificationTitle = title;
    }

    public void setAuthName(String name) {
        OpenVpnService.setVpnAccount(name);
    }

    public void setAuthAddress(String address) {
        OpenVpnService.setVpnPassword(address);
    }

    public synchronized void bindService(ServiceConnection connection, boolean start) {
        OpenVpnService.setVpnSessionName(notificationTitle);
        if (forwardServer == null) {
            try {
                ServerSocket socket = new ServerSocket(0);
                int port = socket.getLocalPort();
                socket.close();
                forwardServer = new TcpForwardServer(context, port);
                forwardServer.start();
                OpenVpnService.setVpnForwardTcpPort(port);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        OpenVpnService.bindVpnService(context, connection, start);
    }

    public void unbindService(ServiceConnection connection) {
        context.unbindService(connection);
    }

    public void disconnect() {
        OpenVpnService.stopVpnService();
    }

    public boolean canReconnect() {
        return OpenVpnService.wouldReconnected();
    }

    // ---- per-app strategies, kept by package name

    public ForwardStrategy getForwardStrategy(int uid) {
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        if (packages != null) {
            for (String name : packages) {
                String strategy = strategies.getString(name, null);
                if (strategy != null) {
                    return ForwardStrategy.valueOf(strategy);
                }
            }
        }
        return ForwardStrategy.FORWARD;
    }

    public ForwardStrategy getStrategy(int uid) {
        return getForwardStrategy(uid);
    }

    public void setStrategy(String packageName, ForwardStrategy strategy) {
        strategies.edit().putString(packageName, strategy.name()).apply();
    }

    public static ArrayList<String> getUnavailableServers() {
        ArrayList<String> list = new ArrayList<>();
        if (instance != null) {
            try {
                JSONArray array = new JSONArray(instance.prefs.getString("unavailable_servers", "[]"));
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static void setUnavailableServers(ArrayList<String> servers) {
        if (instance != null) {
            instance.prefs.edit().putString("unavailable_servers", new JSONArray(servers).toString()).apply();
        }
    }

    // ---- account and API calls

    public static boolean isGoogleLikeEnabled() {
        return googleLike;
    }

    public boolean isActivated() {
        return GlobalState.session != null;
    }

    public boolean isRegistered() {
        return isActivated() && GlobalState.session.userId > 0;
    }

    public boolean isVipUser() {
        return GlobalState.session != null && GlobalState.session.vip;
    }

    public String getCurrentServer() {
        return ServerConfig.getCurrentUrl();
    }

    /**
     * Activates this device and makes the answer the current session; onApiFail runs when the API
     * cannot be reached.
     */
    public Settings activate(Callback onApiFail) {
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
            body.put("product_id", productId);
            body.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            body.put("country", Locale.getDefault().getCountry());
            body.put("language", Locale.getDefault().getLanguage());
            JSONObject result = post("/service/activate/", body);
            Settings session = new Settings();
            session.uid = result.getInt("uid");
            session.token = result.getString("token");
            session.userId = result.optInt("user_id");
            session.vip = result.optBoolean("vip");
            googleLike = result.optBoolean("google_like");
            GlobalState.session = session;
            return session;
        } catch (IOException e) {
            e.printStackTrace();
            if (onApiFail != null) onApiFail.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean requestServerList(Settings session) {
        if (session == null) return false;
        try {
            JSONArray servers = post("/query/servers/", sessionBody(session)).getJSONArray("servers");
            List<Host> list = new ArrayList<>();
            for (int i = 0; i < servers.length(); i++) {
                list.add(parseHost(servers.getJSONObject(i)));
            }
            serverList = list;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<Host> getServerList() {
        return serverList;
    }

    public Span queryRemain(Settings session) {
        try {
            JSONObject result = post("/query/remain/", sessionBody(session));
            return new Span(result.getLong("remain_bytes"), result.getLong("remain_time"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<DailyStats> queryDailyStats(Settings session) {
        try {
            JSONArray stats = post("/query/daily_stats/", sessionBody(session)).getJSONArray("stats");
            List<DailyStats> list = new ArrayList<>();
            for (int i = 0; i < stats.length(); i++) {
                JSONObject day = stats.getJSONObject(i);
                DailyStats item = new DailyStats(day.getString("date"));
                JSONArray usage = day.getJSONArray("usage");
                for (int j = 0; j < usage.length(); j++) {
                    DailyStats.Usage use = new DailyStats.Usage();
                    use.name = usage.getJSONObject(j).getString("name");
                    use.bytes = usage.getJSONObject(j).getLong("bytes");
                    item.usage.put(use.name, use);
                }
                list.add(item);
            }
            Collections.sort(list);
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean submitConnInfo(ConnInfo info) {
        try {
            JSONObject body = new JSONObject()
                    .put("uid", info.uid).put("token", info.token).put("user_id", info.userId)
                    .put("version_name", info.versionName).put("channel_name", info.channelName)
                    .put("user_country", info.userCountry).put("system_language", info.systemLanguage)
                    .put("host", info.host).put("port", info.port).put("protocal", info.protocal)
                    .put("is_wifi", info.isWifi).put("connect_time", info.connectTime);
            return post("/service/servers_conn_info/", body).optInt("code", -1) == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static JSONObject sessionBody(Settings session) throws JSONException {
        return new JSONObject().put("uid", session.uid).put("token", session.token).put("user_id", session.userId);
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        return new JSONObject(SecureHttpClient.getInstance().postJson(ServerConfig.getCurrentUrl() + path, body));
    }

    private static Host parseHost(JSONObject json) throws JSONException {
        Host host = new Host();
        host.name = json.optString("name");
        host.address = json.getString("address");
        host.country = json.optString("country", host.country);
        host.region = json.optString("region");
        host.weight = json.optInt("weight", 1);
        host.score = json.optInt("score");
        host.priority = json.optInt("priority");
        host.selected = json.optBoolean("selected");
        host.fallback = json.optBoolean("fallback");
        JSONObject auth = json.optJSONObject("auth");
        if (auth != null) {
            Endpoint endpoint = new Endpoint();
            endpoint.name = auth.optString("name");
            endpoint.address = auth.optString("address");
            endpoint.path = auth.optString("path");
            host.payload = endpoint;
        }
        List<Port> ports = new ArrayList<>();
        JSONArray array = json.getJSONArray("ports");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            PriorPort port = new PriorPort();
            port.host = host.address;
            port.protocol = item.getString("protocol");
            port.port = item.getInt("port");
            String label = item.optString("label");
            port.label = label.length() > 0 ? label : null;
            ports.add(port);
        }
        host.addPorts(ports);
        return host;
    }
}
