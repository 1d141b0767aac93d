package co.mellevel.lib.model;

import co.mellevel.lib.callback.Payload;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Host implements Serializable, Comparable {

    /**
     * The hostname or IP address.
     */
    public String address = "";

    public int priority = 0;

    public String region = "";

    /**
     * The capability score: higher values are better.
     */
    public int score = 0;

    public String country = "us";

    public int weight = 1;

    public boolean fallback = false;

    public boolean selected;

    public Payload payload;

    /**
     * Latency of the best probed port, -1 when unknown.
     */
    public int latency = -1;

    public boolean reachable = true;

    public boolean tested;
    public boolean online;


    public String name;

    @Override
    public int compareTo(Object another) {
        return compareHosts((Host) another);
    }

    public List<Port> getPorts() {
        return ports;
    }

    public void addPorts(List<Port> ports) {
        this.ports.addAll(ports);
    }

    /**
     * The list is created at construction, so getPorts never returns null.
     */
    private List<Port> ports = new ArrayList<Port>();

    /**
     * Compares two hosts, to sort the list to put better
     * items first: reachable hosts, then lower latency, then higher score.
     *
     * @param another The scored host.
     * @return a negative value if this host comes first, 0 if equal, else a positive value
     */
    public int compareHosts(Host another) {
        if (this.reachable != another.reachable) {
            return this.reachable ? -1 : 1;
        }

        // When both latencies are unknown, the higher score comes first.
        if (this.latency == -1 && this.latency == another.latency) {
            return compareScore(another);
        }

        if (this.latency < 0) return 1;
        if (another.latency < 0) return -1;
        if (this.latency == another.latency) return compareScore(another);
        return (this.latency <= another.latency) ? -1 : 1;
    }

    public static final int[] SIGNS = {-1, 1};

    private int compareScore(Host another) {
        if (this.score > another.score) {
            return -1;
        } else if (this.score == another.score) {
            return 0;
        } else {
            return 1;
        }
    }
}
