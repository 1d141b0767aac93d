/*
 * Drives OpenVpnService under Robolectric with a shell script in place of the openvpn binary and
 * the test acting as the client of its management socket. It checks the commands the service
 * writes back and the status and traffic broadcasts it sends. setUp records every broadcast and
 * installs the script. Each test starts the service, then calls connectClient, which waits for
 * status 4 before it opens the socket. It then writes openvpn-style ">" lines with send and reads
 * the replies one line at a time from in. waitFor and statuses poll the recorded broadcasts and
 * idle the main looper between checks, so queued broadcasts are delivered.
 */
package co.mellevel.lib.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Looper;

import co.mellevel.lib.device.ReportService;
import co.mellevel.lib.vpn.VpnManager;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import shadow.ShadowLocalServerSocket;
import shadow.ShadowLocalSocket;
import shadow.ShadowVpnServiceBuilder;
import start.AppHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowVpnServiceBuilder.class})
public class OpenVpnServiceTest {
    private Application app;
    // Every status and traffic intent, in arrival order; the receiver appends to it and the
    // helpers and assertions read it.
    private final List<Intent> broadcasts = new ArrayList<>();
    // in and out stay null until connectClient runs, so send and readLine may only be used after
    // it.
    private BufferedReader in;
    private OutputStream out;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // One receiver covers both actions, so status and traffic intents interleave in broadcasts
        // in the order they were sent.
        IntentFilter filter = new IntentFilter(OpenVpnService.BROADCAST_SERVICE_STATUS);
        filter.addAction(OpenVpnService.BROADCAST_SERVICE_TRAFFIC);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The openvpn executable: notes how it was started, then runs until it is stopped.
        File lib = new File(app.getFilesDir(), "lib");
        lib.mkdirs();
        // Pointing nativeLibraryDir at this folder makes the service find the script as
        // libopenvpn.so.
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();
        File exe = new File(lib, "libopenvpn.so");
        // The script writes its arguments to "started" in its working directory; the first test
        // finds that file in the cache directory, so that is where the service runs it.
        Files.writeString(exe.toPath(), "#!/bin/sh\necho \"$*\" > started\nexec sleep 30\n");
        exe.setExecutable(true);
        AppHost.clearInstances(VpnManager.class);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus a looper idle, about five seconds, then the final
        // assertTrue fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<Integer> statuses() {
        List<Integer> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Status intents carrying an "error" extra are left out, so the list holds only plain
            // status changes; a status intent without the extra would read as -1.
            if (intent.getAction().equals(OpenVpnService.BROADCAST_SERVICE_STATUS) && !intent.hasExtra("error")) {
                list.add(intent.getIntExtra("status", -1));
            }
        }
        return list;
    }

    private void connectClient() throws Exception {
        // Status 4 is where the management socket at cacheDir/mgmtsocket is expected to accept, so
        // the test connects only after it appears.
        waitFor(() -> statuses().contains(4));
        LocalSocket socket = new LocalSocket();
        socket.connect(new LocalSocketAddress(app.getCacheDir() + "/mgmtsocket", LocalSocketAddress.Namespace.FILESYSTEM));
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        out = socket.getOutputStream();
    }

    private void send(String line) throws Exception {
        // A newline is appended to each call, so several messages can go in one write with
        // embedded newlines.
        out.write((line + "\n").getBytes());
    }

    @Test
    public void connectsThroughTheManagementInterfaceAndDisconnects() throws Exception {
        VpnManager manager = VpnManager.getInstance(app);
        manager.setNotificationTitle("Test");
        manager.setAuthName("user");
        // The value contains a space, which is why the password reply below must quote it as "se
        // cret".
        manager.setAuthAddress("se cret");
        manager.bindService(null, true);
        // bindService starts the service, but Robolectric only records the start, so the test runs
        // that recorded intent through the service lifecycle itself.
        Robolectric.buildService(OpenVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        long start = System.currentTimeMillis();
        connectClient();
        // The socket must be reachable within three seconds of the start command.
        assertTrue(System.currentTimeMillis() - start < 3000);

        // One write carries hold, credentials, route confirmation and the state sequence; the
        // replies arrive in the order asserted below: hold release, bytecount 2, state on,
        // forward-tcp with a port, username, quoted password, needok.
        send(">HOLD:Waiting for hold release:0\n>PASSWORD:Need 'Auth' username/password\n"
                + ">NEED-OK:Need 'ROUTE' confirmation MSG:10.8.0.77 255.255.255.0\n>STATE:1700000000,WAIT,,\n"
                + ">STATE:1700000000,AUTH,,\n>STATE:1700000000,GET_CONFIG,,\n>STATE:1700000000,CONNECTED,SUCCESS,10.8.0.6");
        assertEquals("hold release", in.readLine());
        assertEquals("bytecount 2", in.readLine());
        assertEquals("state on", in.readLine());
        // Only the sign of the port after "forward-tcp " is checked, since the forward port is
        // chosen at run time.
        assertTrue(Integer.parseInt(in.readLine().substring("forward-tcp ".length())) > 0);
        assertEquals("username 'Auth' user", in.readLine());
        assertEquals("password 'Auth' \"se cret\"", in.readLine());
        assertEquals("needok 'ROUTE' ok", in.readLine());
        assertTrue(ShadowVpnServiceBuilder.SETTINGS.contains("route 10.8.0.0/24"));
        send(">BYTECOUNT:4096,1024");
        // Waits until the newest broadcast is a traffic one, which the BYTECOUNT line produces.
        waitFor(() -> broadcasts.get(broadcasts.size() - 1).getAction().equals(OpenVpnService.BROADCAST_SERVICE_TRAFFIC));
        Intent traffic = broadcasts.get(broadcasts.size() - 1);
        assertEquals(4096, traffic.getLongExtra("recv", 0));
        assertEquals(1024, traffic.getLongExtra("sent", 0));
        // The status broadcasts so far must be exactly 3 through 8, in order, with no repeats.
        assertEquals(Arrays.asList(3, 4, 5, 6, 7, 8), statuses());
        assertTrue(VpnManager.isConnected());
        File started = new File(app.getCacheDir(), "started");
        waitFor(started::exists);
        // "$*" expands to "--config <cacheDir>/client.conf", and echo adds the trailing newline.
        assertEquals("--config " + new File(app.getCacheDir(), "client.conf").getPath() + "\n", Files.readString(started.toPath()));

        manager.disconnect();
        // Disconnecting sends SIGINT through the socket and then closes it, so the next readLine
        // hits end of stream and returns null.
        assertEquals("signal SIGINT", in.readLine());
        assertNull(in.readLine());
        waitFor(() -> statuses().contains(0));
        assertFalse(VpnManager.isConnected());
    }

    @Test
    public void aServiceStoppedByRevokeIsNoLongerReportedRunningOrConnected() throws Exception {
        // After onRevoke and then destroy, both static flags must read false.
        ServiceController<OpenVpnService> service = Robolectric.buildService(OpenVpnService.class).create().startCommand(0, 1);
        connectClient();
        send(">STATE:1700000000,CONNECTED,SUCCESS,10.8.0.6");
        waitFor(OpenVpnService::isConnected);
        service.get().onRevoke();
        service.destroy();
        assertFalse(OpenVpnService.isConnected());
        assertFalse(OpenVpnService.isRunning());
    }

    /** Moves the last received time back by each gap in turn, each followed by a report of the same count. */
    private void sameReceivedCountEndsTheSessionAfter(long... gaps) throws Exception {
        OpenVpnService service = Robolectric.buildService(OpenVpnService.class).create().startCommand(0, 1).get();
        connectClient();
        send(">STATE:1700000000,CONNECTED,SUCCESS,10.8.0.6\n>BYTECOUNT:4096,1024");
        // Reflection reaches the live management thread's lastTrafficTime, so five minutes can be
        // simulated by moving that time back instead of waiting.
        Field thread = OpenVpnService.class.getDeclaredField("managementThread");
        thread.setAccessible(true);
        Field lastTraffic = OpenVpnManagementThread.class.getDeclaredField("lastTrafficTime");
        lastTraffic.setAccessible(true);
        for (int i = 0; i < gaps.length; i++) {
            // The expected count of traffic broadcasts before each step: the BYTECOUNT sent above
            // gives 1, and each loop's report adds one more.
            long reports = i + 1;
            waitFor(() -> broadcasts.stream().filter(b -> b.getAction().equals(OpenVpnService.BROADCAST_SERVICE_TRAFFIC)).count() == reports);
            // Subtracting the gap makes the last received traffic look that much older to the next
            // report.
            lastTraffic.setLong(thread.get(service), lastTraffic.getLong(thread.get(service)) - gaps[i]);
            // The received count stays 4096 while the sent count changes (2048, 2049, …), so only
            // the received side is unchanged.
            send(">BYTECOUNT:4096," + (2048 + i));
        }

        // Ending the session shows up as status 0, a SIGINT on the socket, and an error broadcast
        // with status -1.
        waitFor(() -> statuses().contains(0));
        assertEquals("signal SIGINT", in.readLine());
        assertTrue(broadcasts.stream().anyMatch(i -> "Client recv timeout, thread abort".equals(i.getStringExtra("error"))
                && i.getIntExtra("status", 0) == -1));
    }

    @Test
    public void aReceivedCountThatStaysForFiveMinutesEndsTheSession() throws Exception {
        // No report for five minutes, then one with the same received count.
        sameReceivedCountEndsTheSessionAfter(301000);
    }

    @Test
    public void reportsOfAnUnchangedReceivedCountDoNotRestartTheFiveMinutes() throws Exception {
        // 299000 ms alone is under five minutes; only because the first unchanged report leaves
        // the start time alone does the second add up to 301000 ms and end the session.
        sameReceivedCountEndsTheSessionAfter(299000, 2000);
    }

    @Test
    public void failedLoginEndsTheSessionAndItsLogIsUploaded() throws Exception {
        // The password is set here so the test can check later that "secret" never reaches the
        // uploaded log.
        OpenVpnService.setVpnAccount("user");
        OpenVpnService.setVpnPassword("secret");
        Robolectric.buildService(OpenVpnService.class).create().startCommand(0, 1);
        connectClient();
        send(">PASSWORD:Need 'Auth' username/password");
        // Discards the two reply lines the credentials request produces.
        in.readLine();
        in.readLine();
        send(">PASSWORD:Verification Failed: 'Auth'");
        assertEquals("signal SIGINT", in.readLine());
        assertNull(in.readLine());
        waitFor(() -> statuses().contains(0));
        // String.valueOf turns a missing error extra into "null" instead of throwing.
        assertTrue(broadcasts.stream().anyMatch(i -> String.valueOf(i.getStringExtra("error")).startsWith("Auth failed")
                && i.getIntExtra("status", 0) == -1));

        // A local HTTP server on a free port answers /service/conn_log/ with code 0 and records
        // each request's body and Content-Type.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        BlockingQueue<String> uploads = new LinkedBlockingQueue<>();
        List<List<String>> types = new ArrayList<>();
        api.createContext("/service/conn_log/", exchange -> {
            String upload = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = "{\"code\":0}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Recording happens after the response is sent; the blocking queue hands the body to
            // the test thread.
            types.add(exchange.getRequestHeaders().get("Content-Type"));
            uploads.add(upload);
        });
        api.start();
        // The api.base.url property points the upload at this server; the finally block clears it
        // so other tests are not affected.
        System.setProperty("api.base.url", "http://127.0.0.1:" + api.getAddress().getPort());
        try {
            // The host and port passed here are the ones the uploaded report must carry.
            OpenVpnService.clearConnectLog("vpn.example", 1194, true);
            // Running ReportService triggers the upload; poll waits up to ten seconds for it.
            Robolectric.buildService(ReportService.class).create().startCommand(0, 1);
            JSONObject report = new JSONObject(uploads.poll(10, TimeUnit.SECONDS));
            assertEquals(Arrays.asList("application/json; charset=UTF-8"), types.get(0));
            assertEquals("vpn.example", report.getString("host"));
            assertEquals(1194, report.getInt("port"));
            String log = report.getString("log");
            // Lines received from openvpn appear in the log prefixed ">:", and the password
            // command appears masked as "password ***".
            assertTrue(log.contains(">:>PASSWORD:Verification Failed: 'Auth'") && log.contains("password ***"));
            assertFalse(log.contains("secret"));
        } finally {
            System.clearProperty("api.base.url");
            api.stop(0);
        }
    }
}
