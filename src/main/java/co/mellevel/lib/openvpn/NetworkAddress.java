package co.mellevel.lib.openvpn;

/**
 * An IPv4 network given as address and netmask; the host bits are cleared, as
 * VpnService.Builder.addRoute requires.
 */
public class NetworkAddress {
    private long address;
    private int prefixLength;

    public NetworkAddress(String ip, String netmask) {
        long mask = toLong(netmask);
        prefixLength = Long.bitCount(mask);
        address = toLong(ip) & mask;
    }

    public String getNetworkAddress() {
        return (address >> 24) + "." + (address >> 16 & 0xff) + "." + (address >> 8 & 0xff) + "." + (address & 0xff);
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    private static long toLong(String ip) {
        long value = 0;
        for (String part : ip.split("\\.")) {
            value = value << 8 | Integer.parseInt(part);
        }
        return value;
    }
}
