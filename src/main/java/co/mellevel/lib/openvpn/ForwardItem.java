package co.mellevel.lib.openvpn;

/**
 * One connection announced by openvpn with >FORWARD:, keyed by its source port.
 */
public class ForwardItem {
    public int srcPort;
    public String remoteIp;
    public int remotePort;
}
