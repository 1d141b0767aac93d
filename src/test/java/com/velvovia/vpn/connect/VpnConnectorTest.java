/*
 * Tests VpnConnector against five hosts, h1 to h5. Each host has a udp port 1194 labelled "key"
 * and a tcp port 443, and only h1 starts online. Each test clears the singletons and loads a small
 * ConfigBuilder template. It checks the client.conf that connect writes, the order in which
 * tryNext walks ports and hosts, the skipping of hosts whose config cannot be written, and a
 * connection report that is kept when the server refuses it and sent later by PendingAppsThread.
 * The connection callback records each event as a short string, and the tests compare that list.
 */
package com.velvovia.vpn.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.model.Endpoint;
import co.mellevel.lib.model.Host;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.PriorPort;
import co.mellevel.lib.vpn.VpnManager;

import com.velvovia.vpn.background.PendingAppsThread;
import com.velvovia.vpn.callback.ConnectionCallback;
import com.velvovia.vpn.db.dao.UncommitConnDao;
import com.velvovia.vpn.ui.ConfigBuilder;
import com.velvovia.vpn.ui.FileUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppHost;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectorTest {
    private Application app;
    private VpnConnector connector;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing these singletons makes each test get fresh instances bound to this application.
        AppHost.clearInstances(VpnConnector.class, UncommitConnDao.class, VpnManager.class);
        // The template uses \r\n line endings, and the tests expect its remote line to be replaced
        // by the chosen host and port.
        ConfigBuilder.load("client\r\nremote template.example 1 udp\r\ndev tun\r\n");
        GlobalState.session = null;
        GlobalState.servers = new ArrayList<>();
        for (int i = 1; i <= 5; i++) GlobalState.servers.add(host("h" + i));
        // Only h1 is online, which makes it the first host connect picks.
        GlobalState.servers.get(0).online = true;
        connector = VpnConnector.getInstance();
        connector.setCallback(new ConnectionCallback() {
            public void onRetry(boolean hostChanged, Host host) {
                events.add(hostChanged ? "to " + host.address : "retry");
            }

            public void onConnected(String session) {
                events.add("connected");
            }

            public void onFailed(int failCount) {
                events.add("failed " + failCount);
            }
        });
    }

    private static Host host(String address) {
        Host host = new Host();
        host.address = address;
        host.latency = 50;
        Endpoint auth = new Endpoint();
        auth.name = "user";
        auth.address = "secret";
        host.payload = auth;
        // The udp port's label becomes the obscure-key line of the config; the tcp port has no
        // label.
        host.addPorts(Arrays.asList(port("udp", 1194, "key"), port("tcp", 443, null)));
        return host;
    }

    private static Port port(String protocol, int number, String label) {
        PriorPort port = new PriorPort();
        port.protocol = protocol;
        port.port = number;
        port.label = label;
        return port;
    }

    private String conf() throws Exception {
        return FileUtils.readString(app.getCacheDir() + "/client.conf", "UTF-8");
    }

    private String remote() throws Exception {
        // Returns the first line of client.conf that starts with "remote", or null if there is
        // none.
        for (String line : conf().split("\r\n")) if (line.startsWith("remote")) return line;
        return null;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Waits up to 200 times 50 ms, that is 10 seconds, then asserts so a timeout fails the
        // test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void writesTheChosenPortAndTheManagementSocketIntoClientConf() throws Exception {
        connector.connect(null);

        String conf = conf();
        assertEquals("remote h1 1194 udp", remote());
        // The udp port's label "key" is written as an obscure-key line.
        assertTrue(conf.contains("obscure-key key\r\n"));
        // The config must end with the management lines, which point at mgmtsocket in the cache
        // directory.
        assertTrue(conf.endsWith("\r\nmanagement " + app.getCacheDir().getAbsolutePath() + "/mgmtsocket unix\r\n"
                + "management-client\r\nmanagement-query-passwords\r\nmanagement-hold\r\nmachine-readable-output\r\n"));
        // The port that was written into the config is marked connected.
        assertTrue(GlobalState.servers.get(0).getPorts().get(0).connected);
    }

    @Test
    public void retriesTheNextPortThenMovesOnAndGivesUpAfterFourHosts() throws Exception {
        connector.connect(null);
        List<String> remotes = new ArrayList<>(Arrays.asList(remote()));
        // Records the remote line each time it changes, until tryNext returns false.
        while (connector.tryNext()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!remote().equals(remotes.get(remotes.size() - 1))) remotes.add(remote());
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Each host gets udp 1194 and then tcp 443. After h4's tcp port the connector gives up, so
        // h5 is never tried.
        assertEquals(Arrays.asList("remote h1 1194 udp", "remote h1 443 tcp", "remote h2 1194 udp", "remote h2 443 tcp",
                "remote h3 1194 udp", "remote h3 443 tcp", "remote h4 1194 udp", "remote h4 443 tcp"), remotes);
        // "retry" marks a move to the next port and "to hX" a move to a new host; "failed 1" comes
        // after the fourth host.
        assertEquals(Arrays.asList("retry", "to h2", "retry", "to h3", "retry", "to h4", "retry", "failed 1"), events);
    }

    @Test
    public void skipsAHostWhoseConfigCannotBeWrittenAndReportsWhenNoneIsLeft() throws Exception {
        // With h1's payload null its config cannot be written, so connect skips to h2, which is
        // made online.
        GlobalState.servers.get(0).payload = null;
        GlobalState.servers.get(1).online = true;
        connector.connect(null);
        assertEquals("remote h2 1194 udp", remote());

        GlobalState.servers.get(1).payload = null;
        // With both online hosts unwritable, connect fails at once: no retry events are recorded,
        // only "failed 1".
        connector.connect(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("failed 1"), events);
    }

    @Test
    public void keepsAReportTheServerDidNotTakeAndSendsItOnTheNextStart() throws Exception {
        ApiServer server = ApiServer.start(0, new JSONArray());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        GlobalState.session = VpnManager.getInstance(app).activate(null);
        UncommitConnDao dao = UncommitConnDao.getInstance(app);
        connector.connect(null);
        // With the base URL on the /offline path the server does not take the report. Exactly one
        // unsent record must stay in the dao after the stats task has run.
        System.setProperty("api.base.url", server.base + "/offline");
        connector.scheduleStats();
        // The one-second idle runs the stats work that scheduleStats posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> dao.queryAll().size() == 1);
        assertEquals(Arrays.asList("connected"), events);

        System.setProperty("api.base.url", server.base);
        // With the real base URL restored, PendingAppsThread sends the kept record and the dao
        // empties. The server must then hold one report for h1 on port 1194.
        new PendingAppsThread(new Handler(Looper.getMainLooper())).start();
        waitFor(() -> dao.queryAll().isEmpty());
        server.stop();
        assertEquals(1, server.connInfos.size());
        assertEquals("h1", server.connInfos.get(0).getString("host"));
        assertEquals(1194, server.connInfos.get(0).getInt("port"));
    }
}
