// Stands in for the VPN servers' session side: checks the login against the API server stand-in's accounts, echoes data and charges it.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Packets after the hard-reset handshake are op | 8-byte client session id | payload. CONTROL
 * "AUTH user password" is answered "OK tunnel-ip netmask" or "REFUSED"; DATA of a logged-in
 * session is echoed.
 */
public class VpnSessions {
    static final Map<String, String> users = new ConcurrentHashMap<>();

    public static byte[] answer(byte[] packet) {
        if (packet.length < 9) return null;
        String sid = Arrays.toString(Arrays.copyOfRange(packet, 1, 9)), user = users.get(sid);
        int op = packet[0] & 0xff;
        if (op == OpenVpnStub.DATA && user != null) {
            ApiServer.charge(user, 2L * packet.length);
            // Data is echoed back to its sender; a real server forwards it.
            return packet;
        }
        if (op != OpenVpnStub.CONTROL) return null;
        String[] login = new String(packet, 9, packet.length - 9, StandardCharsets.UTF_8).split(" ");
        String reply = "REFUSED";
        if (login.length == 3 && login[0].equals("AUTH") && ApiServer.login(login[1], login[2])) {
            users.put(sid, login[1]);
            reply = "OK 10.8.0." + (4 * (users.size() % 60) + 2) + " 255.255.255.252";
        }
        byte[] text = reply.getBytes(StandardCharsets.UTF_8), out = Arrays.copyOf(packet, 9 + text.length);
        System.arraycopy(text, 0, out, 9, text.length);
        return out;
    }
}
