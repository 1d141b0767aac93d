/*
 * Tests PortProber on localhost against VpnServerStub instances. The ports that answer get a
 * score, speed and delay, and the ports that do not are removed from their Host. Host latency is
 * then taken from the first remaining port. The assertions follow start() directly, so probing has
 * finished when it returns.
 */
package co.mellevel.lib.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.mellevel.lib.model.Host;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.PriorPort;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vpnstub.VpnServerStub;

@RunWith(RobolectricTestRunner.class)
public class PortProberTest {

    /**
     * Builds a localhost PriorPort with the given protocol, number and label.
     */
    private static PriorPort port(String protocol, int number, String label) {
        PriorPort port = new PriorPort();
        port.host = "127.0.0.1";
        port.protocol = protocol;
        port.port = number;
        port.label = label;
        return port;
    }

    @Test
    public void scoresAnsweringPortsAndRemovesSilentOnes() throws Exception {
        // The two stubs differ only in their third argument; the lossy one must score 80 instead
        // of 100 and show a larger delay.
        try (VpnServerStub server = new VpnServerStub("k3y", 25, 0);
             VpnServerStub lossy = new VpnServerStub("k3y", 25, 5);
             DatagramSocket silent = new DatagramSocket()) {
            // Bound and then closed, so nothing listens on that port.
            ServerSocket closed = new ServerSocket(0);
            closed.close();
            PriorPort udp = port("udp", server.listenUdp(0), "k3y");
            PriorPort tcp = port("tcp", server.listenTcp(0), "k3y");
            PriorPort lossyUdp = port("udp", lossy.listenUdp(0), "k3y");
            Host host = new Host();
            host.address = "127.0.0.1";
            // Six ports: the silent UDP socket, the closed TCP port and the port labelled "bad"
            // rather than "k3y" must all be removed, leaving three.
            host.addPorts(Arrays.<Port>asList(lossyUdp, udp, port("udp", silent.getLocalPort(), "k3y"),
                    tcp, port("tcp", closed.getLocalPort(), "k3y"), port("udp", server.listenUdp(0), "bad")));

            PortProber prober = new PortProber();
            prober.setHosts(Collections.singletonList(host));
            prober.start();

            assertEquals(3, host.getPorts().size());
            assertTrue(host.getPorts().containsAll(Arrays.asList(udp, tcp, lossyUdp)));
            assertEquals(100, udp.score);
            assertEquals(100, tcp.score);
            assertEquals(80, lossyUdp.score);
            assertTrue(udp.avgSpeed >= 25 && tcp.avgSpeed >= 25);
            assertTrue(lossyUdp.delay > udp.delay && udp.delay > 0);
            // Host latency equals the delay of the first port left in the host's list.
            assertEquals(host.getPorts().get(0).delay, host.latency);
        }
    }

    @Test
    public void aHostThatCannotBeResolvedLeavesTheOthersProbed() throws Exception {
        try (VpnServerStub server = new VpnServerStub("k3y", 25, 0)) {
            Host unknown = new Host();
            // The .invalid top-level domain never resolves, so both of this host's ports must be
            // removed without stopping the probing of the next host.
            unknown.address = "nohost.invalid";
            unknown.addPorts(Arrays.<Port>asList(port("udp", 1194, "k3y"), port("tcp", 443, "k3y")));
            Host host = new Host();
            host.address = "127.0.0.1";
            host.addPorts(Arrays.<Port>asList(port("udp", server.listenUdp(0), "k3y"), port("tcp", server.listenTcp(0), "k3y")));

            PortProber prober = new PortProber();
            prober.setHosts(Arrays.asList(unknown, host));
            prober.start();

            assertEquals(0, unknown.getPorts().size());
            assertEquals(2, host.getPorts().size());
            assertTrue(host.latency > 0);
        }
    }
}
