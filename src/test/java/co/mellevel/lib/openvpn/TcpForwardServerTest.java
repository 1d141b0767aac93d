package co.mellevel.lib.openvpn;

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
        socket.bind(new InetSocketAddress("127.0.0.1", 0));
        ForwardItem item = new ForwardItem();
        item.srcPort = socket.getLocalPort();
        item.remoteIp = "127.0.0.1";
        item.remotePort = targetPort;
        OpenVpnManagementThread.tcpPorts.put(item.srcPort, item);
        socket.connect(new InetSocketAddress("127.0.0.1", forwardPort));
        socket.setSoTimeout(5000);
        return socket;
    }

    @Test
    public void relaysOrDropsEachConnectionByItsAppStrategy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.clearInstances(VpnManager.class);
        VpnManager manager = VpnManager.getInstance(app);
        Robolectric.buildService(OpenVpnService.class).create();
        int uid = (Integer) Files.getAttribute(Path.of("/proc/self"), "unix:uid");
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, "app.one");
        manager.setStrategy("app.one", ForwardStrategy.DROP);

        try (ServerSocket echo = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket peer = echo.accept()) {
                    peer.getOutputStream().write(peer.getInputStream().readNBytes(4));
                } catch (IOException ignored) {
                }
            }).start();
            ServerSocket free = new ServerSocket(0);
            int port = free.getLocalPort();
            free.close();
            TcpForwardServer server = new TcpForwardServer(app, port);
            server.start();
            try {
                for (int i = 0; i < 100; i++) {
                    try (Socket probe = new Socket("127.0.0.1", port)) {
                        break;
                    } catch (IOException notYet) {
                        Thread.sleep(20);
                    }
                }
                try (Socket dropped = connect(port, echo.getLocalPort())) {
                    assertEquals(-1, dropped.getInputStream().read());
                }

                manager.setStrategy("app.one", ForwardStrategy.DIRECT);
                try (Socket direct = connect(port, echo.getLocalPort())) {
                    direct.getOutputStream().write("ping".getBytes());
                    byte[] reply = new byte[4];
                    new DataInputStream(direct.getInputStream()).readFully(reply);
                    assertEquals("ping", new String(reply));
                }
            } finally {
                server.interrupt();
            }
        }
    }
}
