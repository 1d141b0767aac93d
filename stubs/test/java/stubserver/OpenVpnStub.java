// Stands in for the openvpn executable libopenvpn.so: speaks the management protocol and opens a session with the VPN server stand-in.
package stubserver;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.io.BufferedReader;
import java.io.InputStreamReader;

public class OpenVpnStub {
    /** Packet opcodes (op << 3, key id 0) of the session with the VPN server stand-in. */
    static final int HARD_RESET_CLIENT = 7 << 3, HARD_RESET_SERVER = 8 << 3, CONTROL = 4 << 3, DATA = 6 << 3;

    /** Writes libopenvpn.so into the app's native library dir: a script running this class on the test classpath. */
    public static File install(Context context) throws IOException {
        if (context.getApplicationInfo().nativeLibraryDir == null) {
            context.getApplicationInfo().nativeLibraryDir = new File(context.getFilesDir().getParentFile(), "lib").getPath();
        }
        File exe = new File(context.getApplicationInfo().nativeLibraryDir, "libopenvpn.so");
        exe.getParentFile().mkdirs();
        String java = System.getProperty("java.home") + "/bin/java";
        Files.write(exe.toPath(), ("#!/bin/sh\nexec " + quote(java) + " -XX:TieredStopAtLevel=1 -cp "
                + quote(System.getProperty("java.class.path")) + " " + OpenVpnStub.class.getName() + " \"$@\"\n")
                .getBytes(StandardCharsets.UTF_8));
        exe.setExecutable(true);
        return exe;
    }

    static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    final SecureRandom random = new SecureRandom();
    final Map<String, String> conf = new HashMap<>();
    SocketChannel mgmt;
    DatagramChannel udp;
    SocketChannel tcp;
    byte[] key, sid = new byte[8];
    long bytesIn, bytesOut;
    int interval;

    public static void main(String[] args) throws Exception {
        OpenVpnStub vpn = new OpenVpnStub();
        for (String line : new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
            String[] kv = line.trim().split("\\s+", 2);
            vpn.conf.putIfAbsent(kv[0], kv.length > 1 ? kv[1] : "");
        }
        System.exit(vpn.run());
    }

    int run() throws Exception {
        File path = new File(conf.get("management").split(" ")[0]);
        mgmt = SocketChannel.open(UnixDomainSocketAddress.of(path.toPath().toRealPath()));
        new Thread(this::readCommands).start();
        String[] remote = conf.get("remote").split("\\s+");
        String proto = remote.length > 2 ? remote[2] : conf.getOrDefault("proto", "udp");
        key = conf.containsKey("obscure-key") ? conf.get("obscure-key").getBytes(StandardCharsets.ISO_8859_1) : null;
        send(">INFO:OpenVPN Management Interface Version 1 -- type 'help' for more info");
        for (int restart = 0; ; restart++) {
            send(">HOLD:Waiting for hold release:" + (restart == 0 ? 0 : 5));
            await("hold release");
            send(">PASSWORD:Need 'Auth' username/password");
            String user = unquote(await("username 'Auth' "));
            String password = unquote(await("password 'Auth' "));
            state("WAIT", "");
            String reply;
            try {
                open(remote[0], Integer.parseInt(remote[1]), proto);
                state("AUTH", "");
                reply = control("AUTH " + user + " " + password);
            } catch (IOException e) {
                System.out.println("Connection to " + remote[0] + ":" + remote[1] + " failed: " + e);
                closeTransport();
                state("RECONNECTING", proto.equals("tcp") ? "connection-refused" : "tls-error");
                continue;
            }
            if (!reply.startsWith("OK ")) {
                send(">PASSWORD:Verification Failed: 'Auth'");
                closeTransport();
                await("signal SIGINT");
                return 1;
            }
            state("GET_CONFIG", "");
            String[] ifconfig = reply.split(" ");
            needOk("IFCONFIG", ifconfig[1] + " " + ifconfig[2] + " 1500 net30");
            needOk("ROUTE", "0.0.0.0 0.0.0.0");
            if (needOk("OPENTUN", "tun").endsWith("cancel")) {
                System.out.println("No tun device on this host: the session carries its own test data");
            }
            state("CONNECTED", "SUCCESS," + ifconfig[1] + "," + remote[0] + "," + remote[1]);
            try {
                while (true) {
                    String cmd = commands.poll(interval > 0 ? interval : 2, TimeUnit.SECONDS);
                    if (cmd != null) {
                        handle(cmd);
                    } else if (interval > 0) {
                        exchangeData();
                        send(">BYTECOUNT:" + bytesIn + "," + bytesOut);
                    }
                }
            } catch (IOException e) {
                System.out.println("Session lost: " + e);
                closeTransport();
                state("RECONNECTING", "ping-restart");
            }
        }
    }

    void readCommands() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(Channels.newInputStream(mgmt), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) commands.add(line);
        } catch (IOException ignored) {
        }
        commands.add("signal EOF");
    }

    /** Handles commands until one starting with prefix arrives, and returns its rest. */
    String await(String prefix) throws Exception {
        while (true) {
            String cmd = commands.take();
            if (cmd.startsWith(prefix) && cmd.startsWith("signal")) return cmd;
            handle(cmd);
            if (cmd.startsWith(prefix)) return cmd.substring(prefix.length());
        }
    }

    void handle(String cmd) throws IOException {
        String[] w = cmd.split(" ");
        // Any signal ends the session and exits with status 0 in this stub, whereas OpenVPN
        // restarts on SIGHUP and SIGUSR1 and exits only on signals such as SIGTERM or SIGINT.
        if (w[0].equals("signal")) {
            try {
                if (!w[1].equals("EOF")) state("EXITING", w[1]);
            } catch (IOException ignored) {
            }
            closeTransport();
            mgmt.close();
            System.exit(0);
        }
        if (w[0].equals("bytecount")) interval = Integer.parseInt(w[1]);
        // Every command gets a SUCCESS reply here, whether or not it is known or well-formed,
        // unlike OpenVPN, which answers an unknown or malformed command with an ERROR line.
        send("SUCCESS: " + w[0] + " command succeeded");
    }

    String needOk(String type, String msg) throws Exception {
        send(">NEED-OK:Need '" + type + "' confirmation MSG:" + msg);
        return await("needok '" + type + "' ");
    }

    static String unquote(String value) {
        if (!value.startsWith("\"")) return value;
        return value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\n", "\n").replace("\\\\", "\\");
    }

    void state(String name, String detail) throws IOException {
        send(">STATE:" + System.currentTimeMillis() / 1000 + "," + name + "," + detail + ",,");
    }

    synchronized void send(String line) throws IOException {
        System.out.println(line);
        ByteBuffer b = ByteBuffer.wrap((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        while (b.hasRemaining()) mgmt.write(b);
    }

    /** Opens the transport and does the hard-reset handshake that the VPN server answers. */
    void open(String host, int port, String proto) throws IOException {
        InetSocketAddress address = new InetSocketAddress(host, port);
        if (proto.startsWith("tcp")) {
            tcp = SocketChannel.open(address);
            tcp.socket().setSoTimeout(5000);
        } else {
            udp = DatagramChannel.open().connect(address);
            udp.socket().setSoTimeout(5000);
        }
        random.nextBytes(sid);
        byte[] reply = exchange(HARD_RESET_CLIENT, new byte[5]);
        if ((reply[0] & 0xff) != HARD_RESET_SERVER) throw new IOException("no hard reset from server");
    }

    String control(String text) throws IOException {
        byte[] reply = exchange(CONTROL, text.getBytes(StandardCharsets.UTF_8));
        return new String(reply, 9, reply.length - 9, StandardCharsets.UTF_8);
    }

    /** Sends random data and checks that the server echoes it. */
    void exchangeData() throws IOException {
        byte[] payload = new byte[512 + random.nextInt(1024)];
        random.nextBytes(payload);
        byte[] reply = exchange(DATA, payload);
        if (reply.length != payload.length + 9 || reply[reply.length - 1] != payload[payload.length - 1]) {
            throw new IOException("bad echo");
        }
    }

    /** One packet out (op | session id | payload, masked with obscure-key), one packet back. */
    byte[] exchange(int op, byte[] payload) throws IOException {
        // Packets here carry only the opcode, the session id and the payload. OpenVPN's own
        // control and data packets also carry packet ids, acknowledgements and TLS records, plus
        // an HMAC when tls-auth is on.
        byte[] packet = new byte[9 + payload.length];
        packet[0] = (byte) op;
        System.arraycopy(sid, 0, packet, 1, 8);
        System.arraycopy(payload, 0, packet, 9, payload.length);
        mask(packet);
        byte[] in;
        if (tcp != null) {
            ByteBuffer out = ByteBuffer.allocate(2 + packet.length).putShort((short) packet.length).put(packet);
            out.flip();
            while (out.hasRemaining()) tcp.write(out);
            bytesOut += 2 + packet.length;
            java.io.DataInputStream din = new java.io.DataInputStream(tcp.socket().getInputStream());
            in = new byte[din.readUnsignedShort()];
            din.readFully(in);
            bytesIn += 2 + in.length;
        } else {
            udp.write(ByteBuffer.wrap(packet));
            bytesOut += packet.length;
            java.net.DatagramPacket p = new java.net.DatagramPacket(new byte[4096], 4096);
            udp.socket().receive(p);
            in = java.util.Arrays.copyOf(p.getData(), p.getLength());
            bytesIn += in.length;
        }
        mask(in);
        return in;
    }

    void mask(byte[] packet) {
        for (int i = 0; key != null && key.length > 0 && i < packet.length; i++) packet[i] ^= key[i % key.length];
    }

    void closeTransport() {
        try {
            if (tcp != null) tcp.close();
            if (udp != null) udp.close();
        } catch (IOException ignored) {
        }
        tcp = null;
        udp = null;
    }
}
