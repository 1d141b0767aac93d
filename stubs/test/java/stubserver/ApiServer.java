// Stands in for the app's API, config, promo, monitor, feedback and update servers (JDK HttpServer on 127.0.0.1).
package stubserver;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import vpnstub.VpnServerStub;

/**
 * Serves JSON over an HttpServer on loopback, answering POSTs by path from accounts kept in
 * memory, and GETs with APKs, images, ovpn files and fixed files from data.json. Activation
 * creates one account per device_id with a random token and VPN password; the other account paths
 * need the matching uid and token, and they and unknown paths otherwise get 403. Each POST runs
 * under the server's lock with one clock reading, which clockShift can move on by days. login and
 * charge reach the same accounts through the static current, and remaining traffic is free_bytes
 * plus bonuses minus usage, or -1 for VIP.
 */
public class ApiServer {
    public static final long DAY = 86400000L;
    static volatile ApiServer current;

    public final String base;
    public final List<JSONObject> connInfos = new ArrayList<>(), pings = new ArrayList<>(),
            appInfos = new ArrayList<>(), connLogs = new ArrayList<>();
    public final List<String> clickReports = new java.util.concurrent.CopyOnWriteArrayList<>();
    final HttpServer http;
    final JSONObject data;
    final JSONArray ports;
    final long freeBytes;
    final Map<Integer, Account> accounts = new HashMap<>();
    final Map<String, Account> devices = new HashMap<>();
    final Set<String> orderIds = new HashSet<>();
    final Map<String, JSONArray> feedback = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    VpnServerStub vpn;

    static class Account {
        int uid, userId;
        String token, vpnPassword, lastSignDay;
        long bonusBytes, usedBytes, vipUntil;
        boolean subscribed, rated;
        int signDays;
        Map<String, Integer> bonusToday = new HashMap<>();
        Set<String> pointAds = new HashSet<>();
        Map<String, Map<String, Long>> usage = new TreeMap<>();
        JSONArray orders = new JSONArray();
    }

    /**
     * Starts on 127.0.0.1:port (0 for a free one), serving hosts on the given VPN server ports
     * ({protocol, port, label} each), and points the app at it through api.base.url and
     * api.fixed.base.
     */
    public static ApiServer start(int port, JSONArray vpnPorts) throws Exception {
        ApiServer s = new ApiServer(port, vpnPorts);
        System.setProperty("api.base.url", s.base);
        System.setProperty("api.fixed.base", s.base);
        return current = s;
    }

    /** Starts with the VPN server stand-in on free UDP and TCP ports, and installs the openvpn stand-in. */
    public static ApiServer start(Context context, int port) throws Exception {
        String label = readData().getString("port_label");
        VpnServerStub vpn = new VpnServerStub(label, 20, 0);
        int udp = vpn.listenUdp(InetAddress.getByName(address(0)), 0);
        for (int i = 1; i < readData().getJSONArray("servers").length(); i++) vpn.listenUdp(InetAddress.getByName(address(i)), udp);
        ApiServer s = start(port, new JSONArray()
                .put(new JSONObject().put("protocol", "udp").put("port", udp).put("label", label))
                .put(new JSONObject().put("protocol", "tcp").put("port", vpn.listenTcp(0)).put("label", label)));
        s.vpn = vpn;
        OpenVpnStub.install(context);
        return s;
    }

    /** Each host of the list has its own loopback address: 127.0.0.1, 127.0.0.2, ... */
    static String address(int i) {
        return "127.0.0." + (i + 1);
    }

    static JSONObject readData() throws Exception {
        return new JSONObject(new String(ApiServer.class.getResourceAsStream("data.json").readAllBytes(), "UTF-8"));
    }

    ApiServer(int port, JSONArray vpnPorts) throws Exception {
        data = readData();
        freeBytes = data.getLong("free_bytes");
        ports = vpnPorts;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public void stop() {
        http.stop(0);
        if (vpn != null) vpn.close();
    }

    /** Checks a VPN login (the credentials the server list hands out); the VPN server stand-in calls it. */
    public static boolean login(String user, String password) {
        ApiServer s = current;
        if (s == null) return false;
        synchronized (s) {
            Account a = s.vpnUser(user);
            return a != null && a.vpnPassword.equals(password) && s.remainBytes(a) != 0;
        }
    }

    /** Charges traffic that the VPN server stand-in carried for a user to today's usage. */
    public static void charge(String user, long bytes) {
        ApiServer s = current;
        if (s == null) return;
        synchronized (s) {
            Account a = s.vpnUser(user);
            if (a == null) return;
            if (!s.vip(a)) a.usedBytes += bytes;
            a.usage.computeIfAbsent(s.today(), k -> new TreeMap<>()).merge("vpn", bytes, Long::sum);
        }
    }

    /** The developer's answer in the feedback conversation of a uid. */
    synchronized void reply(String uid, String content) throws Exception {
        JSONArray talk = feedback.computeIfAbsent(uid, k -> new JSONArray());
        talk.put(new JSONObject().put("id", "dev-" + talk.length()).put("type", "dev_reply")
                .put("content", content).put("created_at", now()));
    }

    Account vpnUser(String user) {
        return user.matches("u\\d{1,9}") ? accounts.get(Integer.parseInt(user.substring(1))) : null;
    }

    /** The server's clock; a test moves it on with clockShift to play the next day. */
    public volatile long clockShift;
    /** The time of the request being answered (0 between requests): one answer reads the clock once. */
    long requestTime;

    long now() {
        return requestTime != 0 ? requestTime : System.currentTimeMillis() + clockShift;
    }

    String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(now()));
    }

    boolean vip(Account a) {
        return a.subscribed || a.vipUntil > now();
    }

    long remainBytes(Account a) {
        return vip(a) ? -1 : Math.max(0, freeBytes + a.bonusBytes - a.usedBytes);
    }

    JSONObject remain(Account a) throws Exception {
        return new JSONObject().put("remain_bytes", remainBytes(a))
                .put("remain_time", a.subscribed ? -1 : Math.max(0, a.vipUntil - now()) / 1000);
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return new BigInteger(1, b).toString(16);
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                get(ex, path);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            Object res;
            synchronized (this) {
                requestTime = System.currentTimeMillis() + clockShift;
                try {
                    res = post(path, new JSONObject(body));
                } finally {
                    requestTime = 0;
                }
            }
            send(ex, res == null ? 403 : 200, "application/json",
                    (res == null ? "{\"error\":\"unknown session or path\"}" : res.toString()).getBytes("UTF-8"), null);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 400, "application/json", ("{\"error\":\"" + e.getClass().getSimpleName() + "\"}").getBytes("UTF-8"), null);
        }
    }

    Object post(String path, JSONObject q) throws Exception {
        switch (path) {
            case "/service/activate/": return activate(q);
            case "/vpnmaster_result/": return store(pings, q);
            case "/dial/collect_info/": return store(appInfos, q);
            case "/service/conn_log/": return store(connLogs, q);
            case "/get_list": return promos(q);
            case "/feedback/sync/": return feedback(q);
            case "/update/check/": return data.getJSONObject("latest").put("path", base + "/apk/latest.apk");
        }
        Account a = accounts.get(q.optInt("uid"));
        if (a == null || !a.token.equals(q.optString("token"))) return null;
        switch (path) {
            case "/query/servers/": return new JSONObject().put("servers", servers(a));
            case "/query/remain/": return remain(a);
            case "/query/daily_stats/": return dailyStats(a);
            case "/service/servers_conn_info/": return store(connInfos, q);
            case "/service/bonus/": return bonus(a, q);
            case "/service/buy/": return buy(a, q);
            case "/query/orders/": return new JSONObject().put("orders", a.orders);
            case "/query/support_apps/": return new JSONObject().put("apps", new JSONArray(fill(data.getJSONArray("support_apps").toString())));
            case "/service/signin/": return signIn(a, q);
        }
        return null;
    }

    JSONObject store(List<JSONObject> list, JSONObject q) throws Exception {
        list.add(q);
        return new JSONObject().put("code", 0);
    }

    JSONObject activate(JSONObject q) throws Exception {
        Account a = devices.get(q.getString("device_id"));
        if (a == null) {
            a = new Account();
            a.userId = accounts.size() + 1;
            a.uid = 1000 + a.userId;
            a.token = hex(16);
            a.vpnPassword = hex(8);
            accounts.put(a.uid, a);
            devices.put(q.getString("device_id"), a);
        }
        return new JSONObject().put("uid", a.uid).put("token", a.token).put("user_id", a.userId)
                .put("vip", vip(a)).put("google_like", a.rated);
    }

    JSONArray servers(Account a) throws Exception {
        JSONArray hosts = data.getJSONArray("servers"), out = new JSONArray();
        for (int i = 0; i < hosts.length(); i++) {
            JSONObject h = new JSONObject(hosts.getJSONObject(i).toString());
            h.put("address", address(i)).put("ports", ports).put("fallback", false)
                    .put("auth", new JSONObject().put("name", "u" + a.uid).put("address", a.vpnPassword)
                            .put("path", base + "/ovpn/" + i));
            out.put(h);
        }
        return out;
    }

    JSONObject dailyStats(Account a) throws Exception {
        JSONArray stats = new JSONArray();
        for (Map.Entry<String, Map<String, Long>> day : a.usage.entrySet()) {
            JSONArray usage = new JSONArray();
            for (Map.Entry<String, Long> u : day.getValue().entrySet()) {
                usage.put(new JSONObject().put("name", u.getKey()).put("bytes", u.getValue()));
            }
            stats.put(new JSONObject().put("date", day.getKey()).put("usage", usage));
        }
        return new JSONObject().put("stats", stats);
    }

    /** Grants the action's traffic or time while today's allowance lasts; a point ad pays once. */
    JSONObject bonus(Account a, JSONObject q) throws Exception {
        String action = q.getString("action");
        JSONObject rule = data.getJSONObject("bonus").optJSONObject(action);
        if (rule == null) return null;
        String key = today() + action;
        long bytes = 0, time = 0;
        boolean fresh = "spend_point".equals(action) ? a.pointAds.add(q.getString("ad_id"))
                : a.bonusToday.getOrDefault(key, 0) < rule.getInt("per_day");
        if (fresh) {
            a.bonusToday.merge(key, 1, Integer::sum);
            bytes = rule.optLong("bytes") + rule.optLong("bytes_per_amount") * q.optLong("amount");
            time = rule.optLong("time");
            a.bonusBytes += bytes;
            a.vipUntil = Math.max(a.vipUntil, now()) + time * 1000;
            a.rated |= "rate_app".equals(action);
        }
        return remain(a).put("bonus_bytes", bytes).put("bonus_time", time);
    }

    /** Applies a Play purchase once per order: service_type 30/180 add days, others subscribe. */
    JSONObject buy(Account a, JSONObject q) throws Exception {
        String order = q.getString("orderId");
        int type = q.getInt("service_type");
        if (q.getInt("purchaseState") != 0 || order.isEmpty()) return null;
        if (orderIds.add(order)) {
            if (type >= 30) {
                a.vipUntil = Math.max(a.vipUntil, now()) + type * DAY;
            } else {
                a.subscribed = true;
            }
            a.orders.put(new JSONObject().put("orderid", order).put("packagename", q.getString("packageName"))
                    .put("productid", q.getString("productId")).put("purchasetime", q.getLong("purchaseTime"))
                    .put("bytes", -1).put("times", type >= 30 ? type * 86400L : -1).put("service_type", type));
        }
        return remain(a);
    }

    /**
     * Sign-in days run in a cycle of the data file's daily bonuses and restart when a day is
     * missed; is_get_bytes claims today's bonus.
     */
    JSONObject signIn(Account a, JSONObject q) throws Exception {
        JSONArray mb = data.getJSONArray("signin_mb");
        String today = today(), yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(now() - DAY));
        boolean got = today.equals(a.lastSignDay);
        int days = got ? a.signDays : (yesterday.equals(a.lastSignDay) ? a.signDays % mb.length() : 0) + 1;
        long bytes = mb.getLong(days - 1) << 20;
        if (!got && q.optInt("is_get_bytes") == 1) {
            a.signDays = days;
            a.lastSignDay = today;
            a.bonusBytes += bytes;
            got = true;
        }
        return new JSONObject().put("response", new JSONObject().put("signin_days", days)
                .put("already_got_bytes", got).put("signin_bytes", bytes));
    }

    /** Keeps the user's replies and answers each new one; returns the developer's replies. */
    JSONObject feedback(JSONObject q) throws Exception {
        String uid = q.getString("uid");
        JSONArray talk = feedback.computeIfAbsent(uid, k -> new JSONArray()), in = q.optJSONArray("replies"), out = new JSONArray();
        Set<String> known = new HashSet<>();
        for (int i = 0; i < talk.length(); i++) known.add(talk.getJSONObject(i).getString("id"));
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject r = in.getJSONObject(i);
            if (known.add(r.getString("id"))) {
                talk.put(r);
                reply(uid, String.format(data.getString("feedback_ack"), r.getString("content")));
            }
        }
        for (int i = 0; i < talk.length(); i++) {
            if ("dev_reply".equals(talk.getJSONObject(i).getString("type"))) out.put(talk.get(i));
        }
        return new JSONObject().put("replies", out);
    }

    /** The promos running today, leaving out the asking app itself. */
    JSONArray promos(JSONObject q) throws Exception {
        JSONArray all = new JSONArray(fill(data.getJSONArray("promos").toString())), out = new JSONArray();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(now()));
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (p.getString("start_date").compareTo(today) <= 0 && p.getString("end_date").compareTo(today) >= 0
                    && !p.getString("packname").equals(q.optString("app_package_name"))) {
                out.put(p.put("download", base + "/apk/" + p.getString("packname") + ".apk"));
            }
        }
        return out;
    }

    String fill(String text) {
        return text.replace("{base}", base);
    }

    void get(HttpExchange ex, String path) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/apk/")) {
            sendRange(ex, apk(name));
        } else if (path.startsWith("/img/")) {
            BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            Color c = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
            for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, c.getRGB());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            send(ex, 200, "image/png", png.toByteArray(), null);
        } else if (path.startsWith("/report/")) {
            clickReports.add(ex.getRequestURI().toString());
            send(ex, 200, "text/plain", new byte[0], null);
        } else if (path.startsWith("/ovpn/")) {
            JSONArray hosts = data.getJSONArray("servers");
            int i = Integer.parseInt(name);
            String remote = ports.length() == 0 ? "" : String.format("remote %s %d %s\n", address(i),
                    ports.getJSONObject(0).getInt("port"), ports.getJSONObject(0).getString("protocol"));
            send(ex, i < hosts.length() ? 200 : 404, "text/plain",
                    data.getString("ovpn_template").replace("{remote}", remote).getBytes("UTF-8"), null);
        } else {
            Object file = data.getJSONObject("files").opt(name);
            send(ex, file == null ? 404 : 200, "application/json", fill(String.valueOf(file)).getBytes("UTF-8"), null);
        }
    }

    /** A small zip named after the package, so each download has its own bytes; fixed time, so they don't change. */
    byte[] apk(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("assets/package.txt");
            entry.setTime(0);
            zip.putNextEntry(entry);
            for (int i = 0; i < 2000; i++) zip.write((name + " " + i + "\n").getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    /** Serves bytes whole, or the part asked for by "Range: bytes=a-b" with 206 (b clamped to the end). */
    void sendRange(HttpExchange ex, byte[] body) throws IOException {
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (!m.matches()) {
            send(ex, 200, "application/vnd.android.package-archive", body, null);
            return;
        }
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(m.group(2)));
        if (from > to) {
            send(ex, 416, "text/plain", new byte[0], "bytes */" + body.length);
            return;
        }
        byte[] part = new byte[to - from + 1];
        System.arraycopy(body, from, part, 0, part.length);
        send(ex, 206, "application/vnd.android.package-archive", part, "bytes " + from + "-" + to + "/" + body.length);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body, String range) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (range != null) ex.getResponseHeaders().set("Content-Range", range);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
