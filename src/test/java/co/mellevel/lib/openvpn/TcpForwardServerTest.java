/*
 * Tests TcpForwardServer, which accepts local TCP connections and, by the app that owns each
 * connection's uid, either drops it or relays it to a destination. connect registers a ForwardItem
 * under the client's local port in OpenVpnManagementThread.tcpPorts before connecting, and the
 * server uses that entry to find the destination. startServer maps this process's uid to
 * "app.one", so the strategy set through VpnManager for that package decides each connection. The
 * tests cover dropping, relaying, closing connections it cannot or no longer serves, and a stalled
 * destination not blocking others.
 */
package co.mellevel.lib.openvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import co.mellevel.lib.openvpn.TcpForwardServer.ForwardStrategy;
import co.mellevel.lib.vpn.VpnManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppHost;

@RunWith(RobolectricTestRunner.class)
public class TcpForwardServerTest {

    private static Socket connect(int forwardPort, int targetPort) throws IOException {
        Socket socket = new Socket();
        // The socket is bound first so its local port, the lookup key, is known before it
        // connects.
        socket.bind(new InetSocketAddress("127.0.0.1", 0));
        ForwardItem item = new ForwardItem();
        item.srcPort = socket.getLocalPort();
        item.remoteIp = "127.0.0.1";
        item.remotePort = targetPort;
        // tcpPorts is static and shared by all tests; entries added here are not removed.
        OpenVpnManagementThread.tcpPorts.put(item.srcPort, item);
        socket.connect(new InetSocketAddress("127.0.0.1", forwardPort));
        socket.setSoTimeout(5000);
        return socket;
    }

    private VpnManager manager;
    private int port;

    private TcpForwardServer startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.clearInstances(VpnManager.class);
        manager = VpnManager.getInstance(app);
        Robolectric.buildService(OpenVpnService.class).create();
        // The forwarder sees connections from this JVM's uid, read from /proc/self, so the package
        // manager is told that uid belongs to app.one.
        int uid = (Integer) Files.getAttribute(Path.of("/proc/self"), "unix:uid");
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, "app.one");
        manager.setStrategy("app.one", ForwardStrategy.DROP);
        // Opening and closing a port-0 socket yields a port number for the server to listen on.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        TcpForwardServer server = new TcpForwardServer(app, port);
        server.start();
        // Up to 100 probes 20 ms apart, about two seconds, until the server accepts; the probes
        // have no tcpPorts entry, and the loop ends silently if none succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                Thread.sleep(20);
            }
        }
        return server;
    }

    /** Answers one connection with the 4 bytes it sends. */
    private static void echoOnce(ServerSocket echo) {
        new Thread(() -> {
            try (Socket peer = echo.accept()) {
                // readNBytes(4) blocks until four bytes arrive or the stream ends, then sends them
                // back.
                peer.getOutputStream().write(peer.getInputStream().readNBytes(4));
            } catch (IOException ignored) {
            }
        }).start();
    }

    private String ping(ServerSocket echo) throws IOException {
        try (Socket direct = connect(port, echo.getLocalPort())) {
            direct.getOutputStream().write("ping".getBytes());
            byte[] reply = new byte[4];
            new DataInputStream(direct.getInputStream()).readFully(reply);
            return new String(reply);
        }
    }

    @Test
    public void relaysOrDropsEachConnectionByItsAppStrategy() throws Exception {
        try (ServerSocket echo = new ServerSocket(0)) {
            // The echo accepts only once; the dropped connection never reaches it, so the later
            // ping is the one echoed.
            echoOnce(echo);
            TcpForwardServer server = startServer();
            try {
                try (Socket dropped = connect(port, echo.getLocalPort())) {
                    // Under DROP the connection is closed without data, so read returns -1.
                    assertEquals(-1, dropped.getInputStream().read());
                }

                // The changed strategy applies to the next connection without restarting the
                // server.
                manager.setStrategy("app.one", ForwardStrategy.DIRECT);
                assertEquals("ping", ping(echo));
            } finally {
                server.interrupt();
            }
        }
    }

    @Test
    public void relaysALargeTransferWholeAndClosesWhatItCannotOrNoLongerServe() throws Exception {
        // 8 << 20 is 8 MiB of random bytes; seed 1 makes the data the same on every run.
        byte[] data = new byte[8 << 20];
        new Random(1).nextBytes(data);
        try (ServerSocket slow = new ServerSocket()) {
            // The buffer size is set before bind so that accepted sockets inherit it.
            slow.setReceiveBufferSize(4096);
            slow.bind(new InetSocketAddress("127.0.0.1", 0));
            // Reads only after a pause, so the forwarder's writes to it fill its buffers.
            FutureTask<byte[]> received = new FutureTask<>(() -> {
                Socket peer = slow.accept();
                Thread.sleep(500);
                return peer.getInputStream().readNBytes(data.length);
            });
            new Thread(received).start();
            TcpForwardServer server = startServer();
            manager.setStrategy("app.one", ForwardStrategy.DIRECT);
            // unknown has no tcpPorts entry, so the server must close it without data.
            try (Socket unknown = new Socket("127.0.0.1", port);
                 Socket client = connect(port, slow.getLocalPort())) {
                unknown.setSoTimeout(5000);
                assertEquals(-1, unknown.getInputStream().read());

                client.getOutputStream().write(data);
                assertArrayEquals(data, received.get(20, TimeUnit.SECONDS));
                // After the interrupt the server must close the still-open relayed connection.
                server.interrupt();
                assertEquals(-1, client.getInputStream().read());
            } finally {
                server.interrupt();
            }
        }
    }

    @Test
    public void aDestinationThatStopsReadingHoldsUpNoOtherConnection() throws Exception {
        try (ServerSocket stuck = new ServerSocket(0); ServerSocket echo = new ServerSocket(0)) {
            // Takes a connection and never reads from it.
            new Thread(() -> {
                try (Socket peer = stuck.accept()) {
                    // The peer never reads, so the forwarder's writes toward it back up.
                    Thread.sleep(20000);
                } catch (Exception ignored) {
                }
            }).start();
            echoOnce(echo);
            TcpForwardServer server = startServer();
            manager.setStrategy("app.one", ForwardStrategy.DIRECT);
            try (Socket client = connect(port, stuck.getLocalPort())) {
                new Thread(() -> {
                    try {
                        client.getOutputStream().write(new byte[8 << 20]);
                    } catch (IOException ignored) {
                    }
                }).start();
                // The pause gives the 8 MiB write time to fill the stuck path before the ping
                // checks that a second connection still flows.
                Thread.sleep(1000);
                assertEquals("ping", ping(echo));
            } finally {
                server.interrupt();
            }
        }
    }
}
