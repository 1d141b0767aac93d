/*
 * Measures each host's ports by sending sequence-tagged packets over UDP and TCP, then turns the
 * replies into per-port delays and a per-host latency. setHosts must be called before start: it
 * queues one Probe per udp or tcp port, and start then blocks in runProbe for about ten seconds at
 * most. runProbe polls every non-blocking channel on a shared Selector and matches replies to sent
 * sequences through Probe.markReceived. Each Probe is reported once to Port.recordResult, on
 * completion or at the end. pickBestPort then drops unmeasured ports, sorts the rest and sets
 * Host.latency from the fastest.
 */
package co.mellevel.lib.probe;

import android.util.Log;

import co.mellevel.lib.model.Host;
import co.mellevel.lib.model.Port;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Probe ports to pick the one that best performance.
 */
public class PortProber {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Read in runProbe's cleanup, which loops over it, so setHosts must run before start.
     */
    private List<Host> hosts;

    /**
     * Probes per protocol; setHosts appends without clearing, so calling it twice queues the same
     * ports twice.
     */
    private List<Probe> udpTasks = new ArrayList<Probe>();
    private List<Probe> tcpTasks = new ArrayList<Probe>();

    public void setHosts(List<Host> hosts) {
        this.hosts = hosts;

        for (Host host : hosts) {
            if (host.getPorts() != null) {
                addPorts(host, host.getPorts());
            }
        }
    }

    private void addPorts(Host host, List<Port> ports) {
        for (Port p : ports) {
            // Protocol names must match exactly in lower case; a port with any other protocol gets
            // no probe and no recordResult call.
            if ("udp".equals(p.protocol)) {
                addUdpTask(host, p);
            } else if ("tcp".equals(p.protocol)) {
                addTcpTask(host, p);
            }
        }
    }

    private void addUdpTask(Host host, Port port) {
        // UDP gets 10 sequences per port, all sent together right after the channel connects.
        udpTasks.add(new Probe(host, port, 10));
    }

    private void addTcpTask(Host host, Port port) {
        // TCP gets 5 sequences per port, sent one at a time, each only after the previous one is
        // answered.
        tcpTasks.add(new Probe(host, port, 5));
    }

    public void start() {
        // Runs the whole probe on the calling thread and returns only after every probe is done or
        // the deadline passes.
        runProbe();
    }


    private void reportResult(Probe probe) {
        if (probe != null && probe.port != null) {
            // Passes the reply rate as 0 to 100 and the mean round trip in milliseconds; the Port
            // decides what to store.
            probe.port.recordResult(probe.successPercent(), probe.averageRtt());
        }
    }

    /**
     * Covers only probes that allDone has not already reported, so each probe reaches recordResult
     * exactly once, even when unanswered.
     */
    private void reportAll() {
        for (Probe probe : udpTasks) {
            if (!probe.done) {
                reportResult(probe);
            }
        }

        for (Probe probe : tcpTasks) {
            if (!probe.done) {
                reportResult(probe);
            }
        }
    }


    /**
     * Removes unmeasured ports from the host's own list, sorts the rest by delay and copies the
     * smallest delay into host.latency; if no ports remain, latency keeps its value.
     */
    private void pickBestPort(Host host) {
        if (host.getPorts() == null || host.getPorts().size() == 0)
            return;

        List<Port> badPorts = new ArrayList<Port>();
        for (Port p : host.getPorts()) {

            // A non-positive delay means the port was never measured (-1 by default) or its
            // computed delay was zero.
            if (p.delay <= 0) {
                badPorts.add(p);
            }
        }

        // getPorts returns the host's live list, so this changes the Host itself.
        host.getPorts().removeAll(badPorts);

        /* Sort the list of ports to put better items first.
         * Better is the fastest one.*/
        Collections.sort(host.getPorts());

        /* Check the top item in list,
         * if it succeeded, use its delay as the
         * latency of this host.*/
        if (host.getPorts().size() > 0) {
            // After filtering, every delay is positive, so compareDelay has ordered the list
            // ascending and index 0 is the fastest; delays 36, 12 and 80 leave 12 here.
            Port candidate = host.getPorts().get(0);
            if (candidate.delay > 0) {
                host.latency = (int) candidate.delay;
            }
        }
    }

    /**
     * Marks each newly complete probe done and reports it at once. Returns true only when every
     * probe in both lists is done, which with no probes at all is immediate.
     */
    private boolean allDone() {
        boolean result = true;
        for (Probe p : udpTasks) {
            if (!p.done) {
                if (p.isComplete()) {
                    p.done = true;
                    reportResult(p);
                } else {
                    result = false;
                }
            }
        }

        for (Probe p : tcpTasks) {
            if (!p.done) {
                if (p.isComplete()) {
                    p.done = true;
                    reportResult(p);
                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Opens one channel per probe and records it in channels, which runProbe polls and later
     * closes.
     */
    private void registerChannels(Map<Channel, Probe> channels, Selector selector) throws IOException {
        // A probe whose channel fails to open, connect or send stays unanswered; the others go on.
        for (Probe p : udpTasks) {
            try {
                DatagramChannel channel = DatagramChannel.open();
                // Stored before any step that can throw, so a channel whose setup fails is still
                // closed in runProbe's cleanup.
                channels.put(channel, p);
                channel.configureBlocking(false);
                // Binding to null picks an ephemeral local port.
                channel.socket().bind(null);

                channel.register(selector, SelectionKey.OP_READ);
                // Connecting a DatagramChannel fixes its peer, so write and read need no address
                // and only datagrams from that peer are received.
                channel.connect(new InetSocketAddress(p.host.address, p.port.port));
                // All sequences go out at once, each stamped with its send time.
                p.sendAll(channel);

                Log.v("TEST", "Local:" + channel.socket().getLocalSocketAddress() +
                        ", remote:" + channel.socket().getRemoteSocketAddress());
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        for (Probe p : tcpTasks) {
            try {
                SocketChannel channel = SocketChannel.open();
                channels.put(channel, p);
                channel.configureBlocking(false);
                channel.register(selector, SelectionKey.OP_READ);
                // Non-blocking connect returns at once; readTcp completes it on a later poll.
                channel.connect(new InetSocketAddress(p.host.address, p.port.port));
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    private void readUdp(DatagramChannel channel, Probe probe) {
        try {
            // read silently discards the part of any datagram longer than 2048 bytes.
            ByteBuffer rcvBuffer = ByteBuffer.allocate(2048);

            // In non-blocking mode read returns 0 once no datagram is waiting, which ends the
            // loop.
            while (channel.read(rcvBuffer) > 0) {
                /* Flip the buffer, before reading bytes,
				 * otherwise rcvBuffer.array() will return
				 * some white bytes, which affects subsequent
				 * masking operation. */
                rcvBuffer.flip();

                // Offset 0, because UDP replies carry no length header.
                byte[] payload = extractPayload(rcvBuffer, probe.port.label, 0);
                long seq = parseTimestamp(payload);

                // Clear for next use.
                rcvBuffer.clear();

                // markReceived stamps only sequences this probe sent, and only the first reply for
                // each.
                probe.markReceived(seq, System.currentTimeMillis());
            }
        } catch (Throwable ex) {
            // Read errors are ignored; unanswered probes count as lost.
        }

    }

    /**
     * Advances one TCP probe a step per poll: it first completes the connect, then alternates
     * between sending the next unsent sequence and reading replies. Returns false only after an
     * error has closed the channel.
     */
    private boolean readTcp(SocketChannel channel, Probe probe) {
        try {
            if (!channel.isConnected()) {
                if (channel.isConnectionPending()) {
                    // finishConnect returns false while the connect is still pending and throws if
                    // it failed; the catch below then closes the channel.
                    channel.finishConnect();
                }
            } else {
                long seq = probe.nextSequence();

	            /* seq == 0 means an earlier probe is still
	             * awaiting its reply, or all probes were answered,
	             * so replies are read instead of sending.
	             * */
                if (seq != 0) {
                    // Sending returns without reading, so the reply is read on a later poll, once
                    // nextSequence yields 0.
                    probe.sendProbe(channel, seq);
                } else {
                    ByteBuffer rcvBuffer = ByteBuffer.allocate(2048);
                    while ((channel.read(rcvBuffer)) > 0) {
                		/* Flip the buffer, before reading bytes,
                		 * otherwise rcvBuffer.array() will return
                		 * some white bytes, which affects subsequent
                		 * masking operation. */
                        rcvBuffer.flip();

                        // Offset 2 skips the 2-byte length header; the bytes of each read are
                        // parsed as one reply.
                        byte[] payload = extractPayload(rcvBuffer, probe.port.label, 2);
                        long rcvSeq = parseTimestamp(payload);

                        // Clear for next use.
                        rcvBuffer.clear();

                        probe.markReceived(rcvSeq, System.currentTimeMillis());
                    }
                }
            }
        } catch (Throwable ex) {
            // Closing here and returning false makes runProbe cancel this channel's key.
            closeQuietly(channel);
            return false;
        }

        return true;
    }

    /**
     * Registers the channels, polls until all probes are done or ten seconds pass, then always
     * closes everything, reports results and ranks each host's ports.
     */
    private void runProbe() {
        Selector selector = null;
        Map<Channel, Probe> channels = new HashMap<Channel, Probe>();
        try {
            selector = Selector.open();
            registerChannels(channels, selector);
            // The deadline is checked only between selects, so a run can overshoot it by up to one
            // select wait.
            long deadline = 10000 + System.currentTimeMillis();
            while (System.currentTimeMillis() < deadline) {
                /* Wait up to one second for any channel to become ready. */
                selector.select(1000);

                /* Selected keys are not used; every channel is polled below. */
                Set<SelectionKey> keys = selector.selectedKeys();
                // Keys stay in the selected set until removed, so the set is emptied each round.
                keys.clear();

                /* Poll every channel: UDP reads replies,
                 * TCP connects, sends or reads replies. */
                for (Map.Entry<Channel, Probe> entry : channels.entrySet()) {
                    // Each entry pairs a channel with its probe, and the channel type picks the
                    // handler.
                    if (entry.getKey() instanceof DatagramChannel) {
                        readUdp((DatagramChannel) entry.getKey(), entry.getValue());
                    } else if (entry.getKey() instanceof SocketChannel) {
                        boolean alive = readTcp((SocketChannel) entry.getKey(), entry.getValue());
                        // A failed TCP probe has its key cancelled; its closed channel stays in
                        // the map, and later polls of it do nothing.
                        if (!alive) {
                            ((SocketChannel) entry.getKey()).keyFor(selector).cancel();
                        }
                    }
                }

                // Stops early once every probe has been answered in full.
                if (allDone()) {
                    break;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            // Cleanup runs even after an exception: first the selector, then every channel, then
            // results are reported from memory and ports ranked.
            if (selector != null) {
                try {
                    selector.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            for (Map.Entry<Channel, Probe> entry : channels.entrySet()) {
                closeQuietly(entry.getKey());
            }

            reportAll();

            // Pick best port for each host.
            for (Host h : hosts) {
                pickBestPort(h);
            }
        }
    }

    /**
     * Builds the 14-byte probe packet: byte 0 is 0x38, bytes 1 to 8 hold the tag big-endian, and
     * bytes 9 to 13 are zero. For tag 1 the bytes are 38 00 00 00 00 00 00 00 01 00 00 00 00 00.
     */
    public static ByteBuffer buildPacket(long tag) {
        byte[] bytes = longToBytes(tag); // 8 bytes
        byte[] opts = new byte[5];

        // allocate leaves position 0 and limit 14, so bytes written through array() are all sent
        // without a flip.
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length + 1 + opts.length);
        byte[] header = buffer.array();

        // First byte: 0011 1000
        header[0] = 0x38;
        System.arraycopy(bytes, 0, header, 1, bytes.length);
        System.arraycopy(opts, 0, header, bytes.length + 1, opts.length);
        return buffer;
    }

    /**
     * Reads the 8-byte big-endian sequence at bytes 14 to 21 of an unmasked reply; a reply that
     * fails any check yields 0.
     */
    private static long parseTimestamp(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return 0;
        }

        // The shift keeps the byte's sign, so a first byte with its high bit set never passes;
        // buildPacket's own 0x38 gives 7 and is rejected too.
        if ((bytes[0] >> 3) != 5 && (bytes[0] >> 3) != 8) {
            return 0;
        }

        // Needs at least 22 bytes, since the last 8 read are bytes 14 to 21.
        if (bytes.length < 1 + 13 + 8) {
            return 0;
        }

        return bytesToLong(Arrays.copyOfRange(bytes, 14, 22));
    }

    /**
     * Unmasks the buffer in place from offset, skips any zero bytes that directly follow, and
     * returns a copy from there to the limit. With limit 24, offset 2 and unmasked bytes 2 and 3
     * both zero, it returns bytes 4 to 23, 20 in all.
     */
    private static byte[] extractPayload(ByteBuffer buffer, String key, int offset) {
        // This is the backing array, indexed like the buffer, because allocate gives array offset
        // 0 and flip reset the position to 0.
        byte[] result = buffer.array();

        if (key != null) {
            xorMask(buffer, key, offset);
            for (int i = offset; i < buffer.limit(); i++) {
                byte b = result[i];
                if (b == 0) {
                    // offset also serves as the cursor past the leading zeros.
                    offset++;
                    continue;
                }

                break;
            }
        }

        // With no key, no zeros are skipped, but offset still drops the TCP length header.
        return Arrays.copyOfRange(result, offset, buffer.limit());
    }

    /**
     * Close errors are printed, never thrown, so cleanup goes on to the next channel.
     */
    private static void closeQuietly(Closeable channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tracks one port's probe: a map from random sequence to its send and receive times, plus the
     * done flag that allDone sets once the result is reported.
     */
    private class Probe {
        private Map<Long, Timing> sent = new HashMap<Long, Timing>();
        private boolean done;
        private Host host;
        private Port port;

        public Probe(Host host, Port port, int count) {
            this.host = host;
            this.port = port;

            // Equal random values collapse in the map, so a probe may hold fewer than count
            // sequences.
            Random r = new Random(System.currentTimeMillis());
            for (int i = 0; i < count; i++) {
                addSequence(r.nextLong());
            }
        }

        /**
         * Sends every sequence back to back; only UDP setup calls this.
         */
        public void sendAll(SelectableChannel channel) throws IOException {
            for (Long s : sent.keySet()) {
                sendProbe(channel, s);
            }
        }

        public void sendProbe(SelectableChannel channel, long seq) throws IOException {
            /* Build the probe packet carrying this sequence. */
            ByteBuffer buffer = PortProber.buildPacket(seq);

			/* Apply xor mask, if some label specified */
            if (port.label != null) {
                PortProber.xorMask(buffer, port.label, 0);
            }

            // seq must be a key added by addSequence, or get returns null; the send time is taken
            // just before writing.
            sent.get(seq).sentAt = System.currentTimeMillis();

            if (channel instanceof DatagramChannel) {
                ((DatagramChannel) channel).write(buffer);
            } else if (channel instanceof SocketChannel) {
                // Prepend packet with 2-byte length header.
                ByteBuffer header = ByteBuffer.allocate(2);
                header.array()[0] = (byte) (buffer.capacity() << 8 & 0xff);
                // The second header byte is the low byte of the packet length, 14 for
                // buildPacket's packets.
                header.array()[1] = (byte) (buffer.capacity() & 0xff);

                ((SocketChannel) channel).write(header);
                ((SocketChannel) channel).write(buffer);
            }
        }

        public void addSequence(long sequence) {
            sent.put(sequence, new Timing());
        }

        /**
         * Keeps only the first arrival for each sequence; repeated or unknown sequences change
         * nothing.
         */
        public void markReceived(long seq, long time) {
            Timing timing = sent.get(seq);

            if (timing != null) {
                if (timing.receivedAt == 0) {
                    timing.receivedAt = time;
                }
            }
        }

        /**
         * Returns the first unanswered sequence in map order if it is still unsent, else 0. With
         * sequences A, B and C: A unsent gives A, A sent but unanswered gives 0, A answered and B
         * unsent gives B, all answered gives 0. Map order stays fixed, since keys are only added
         * in the constructor.
         */
        public long nextSequence() {
            for (Map.Entry<Long, Timing> entry : sent.entrySet()) {
                /* Only the first unanswered probe is considered:
                 * it is returned if it has not been sent yet.
                 * */
                if (entry.getValue().receivedAt <= 0) {
                    if (entry.getValue().sentAt <= 0) {
                        return entry.getKey();
                    }

                    break;
                }
            }

            return 0;
        }

        /**
         * True when every sequence has a reply; an empty map counts as complete.
         */
        public boolean isComplete() {
            for (Timing t : sent.values()) {
                if (t.receivedAt == 0) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Whole-number share of answered sequences, rounded down: 2 of 3 gives 66, 3 of 5 gives
         * 60.
         */
        public int successPercent() {
            if (sent.size() == 0) {
                return 0;
            }

            int count = 0;
            for (Timing t : sent.values()) {
                if (t.receivedAt > 0) {
                    count++;
                }
            }

            return count * 100 / sent.size();
        }

        /**
         * Mean round trip over answered sequences only, rounded down: trips of 40 and 61 ms give
         * 50, and no answers gives 0.
         */
        public long averageRtt() {
            long sum = 0;
            List<Long> rtts = new ArrayList<Long>();
            for (Timing t : sent.values()) {
                // An unanswered sequence gives 0 minus its send time, which is negative or 0, so
                // it is left out.
                long rtt = t.receivedAt - t.sentAt;
                if (rtt > 0) {
                    rtts.add(rtt);
                }
            }

            if (rtts.size() == 0) {
                return sum;
            }

            for (Long rtt : rtts) {
                sum += rtt;
            }

            return sum / rtts.size();
        }
    }

    /**
     * Millisecond timestamps; 0 means not yet sent or not yet received.
     */
    private class Timing {
        public long sentAt = 0;
        public long receivedAt = 0;
    }

    /**
     * Eight bytes, most significant first, in ByteBuffer's default big-endian order.
     */
    private static byte[] longToBytes(long value) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
        buffer.putLong(0, value);
        return buffer.array();
    }

    /**
     * raw must be exactly 8 bytes here, or getLong would underflow.
     */
    private static long bytesToLong(byte[] raw) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
        buffer.put(raw, 0, raw.length);
        buffer.flip();
        return buffer.getLong();
    }

    /**
     * XORs the bytes from offset up to the limit in place, using each key character's low 8 bits,
     * with the key index restarting at offset. With offset 2, bytes 2, 3 and 4 use key characters
     * 0, 1 and 2. Applying it twice restores the original bytes.
     */
    private static void xorMask(ByteBuffer raw, String key, int offset) {
        int length = key.length();
        byte[] bytes = raw.array();

        for (int i = offset; i < raw.limit(); i++) {
            bytes[i] = (byte) (bytes[i] ^ key.charAt((i - offset) % length));
        }
    }
}
