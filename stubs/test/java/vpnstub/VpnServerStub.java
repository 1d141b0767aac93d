// Stand-in for the VPN servers: answers the openvpn handshake probe (HARD_RESET_CLIENT_V2) on UDP and TCP ports, after a delay like a distant server's, then the session (stubserver.VpnSessions).
package vpnstub;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VpnServerStub implements Closeable {
    private final String label;
    private final int delayMillis;
    private final int dropEvery;
    private final long sessionId = new Random().nextLong();
    private final ScheduledExecutorService replies = Executors.newSingleThreadScheduledExecutor(r -> daemon(r));
    private final List<Closeable> sockets = new CopyOnWriteArrayList<>();
    private int received;

    /**
     * @param label     the port label: packets are XOR-ed with it from their first byte, or null
     * @param dropEvery drop every n-th probe (0: answer all)
     */
    public VpnServerStub(String label, int delayMillis, int dropEvery) {
        this.label = label;
        this.delayMillis = delayMillis;
        this.dropEvery = dropEvery;
    }

    /** Listens on a UDP port (0 for any) and returns it. */
    public int listenUdp(int port) throws IOException {
        return listenUdp(null, port);
    }

    /** Listens on a UDP port of one address (null for all), so that replies come from the address probed. */
    public int listenUdp(InetAddress address, int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, port));
        sockets.add(socket);
        daemon(() -> {
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    return;
                }
                byte[] reply = answer(xor(Arrays.copyOf(buffer, packet.getLength())));
                if (reply != null) {
                    DatagramPacket out = new DatagramPacket(xor(reply), reply.length, packet.getSocketAddress());
                    later(() -> socket.send(out));
                }
            }
        }).start();
        return socket.getLocalPort();
    }

    /** Listens on a TCP port (0 for any) and returns it; packets carry a 2-byte length prefix. */
    public int listenTcp(int port) throws IOException {
        ServerSocket server = new ServerSocket(port);
        sockets.add(server);
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    sockets.add(client);
                    daemon(() -> serveTcp(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        return server.getLocalPort();
    }

    private void serveTcp(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            while (true) {
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                byte[] reply = answer(xor(packet));
                if (reply != null) {
                    byte[] framed = new byte[reply.length + 2];
                    framed[0] = (byte) (reply.length >> 8);
                    framed[1] = (byte) reply.length;
                    System.arraycopy(xor(reply), 0, framed, 2, reply.length);
                    later(() -> out.write(framed));
                }
            }
        } catch (IOException e) {
            closeQuietly(client);
        }
    }

    /**
     * A P_CONTROL_HARD_RESET_CLIENT_V2 (opcode 7) is answered by a P_CONTROL_HARD_RESET_SERVER_V2
     * (opcode 8): own session id, an ack of packet-id 0 with the client's session id, packet-id 0.
     * Other packets belong to the session that follows.
     */
    private synchronized byte[] answer(byte[] packet) {
        if (packet.length > 0 && (packet[0] & 0xff) >> 3 != 7) return stubserver.VpnSessions.answer(packet);
        if (packet.length < 14) return null;
        if (dropEvery > 0 && ++received % dropEvery == 0) return null;
        byte[] reply = new byte[26];
        reply[0] = (byte) (8 << 3 | packet[0] & 7);
        for (int i = 0; i < 8; i++) reply[1 + i] = (byte) (sessionId >> (56 - 8 * i));
        reply[9] = 1;
        System.arraycopy(packet, 1, reply, 14, 8);
        return reply;
    }

    private byte[] xor(byte[] data) {
        if (label != null) {
            for (int i = 0; i < data.length; i++) data[i] ^= (byte) label.charAt(i % label.length());
        }
        return data;
    }

    private interface Send {
        void run() throws IOException;
    }

    private void later(Send send) {
        replies.schedule(() -> {
            send.run();
            return null;
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private static Thread daemon(Runnable r) {
        Thread thread = new Thread(r, "vpn-server-stub");
        thread.setDaemon(true);
        return thread;
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        for (Closeable socket : sockets) closeQuietly(socket);
        replies.shutdownNow();
    }
}
