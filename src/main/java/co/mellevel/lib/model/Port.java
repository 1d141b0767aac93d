package co.mellevel.lib.model;

import java.io.Serializable;

public abstract class Port implements Serializable, Comparable {

    public int port;
    public String host;
    public String protocol;
    /**
     * Key used to XOR-mask probe packets, or null for no mask.
     */
    public String label;

    public boolean connected;
    public int score;
    public long avgSpeed;
    /**
     * Measured delay, -1 until measured; lower is better.
     */
    public long delay = -1L;

    @Override
    public int compareTo(Object another) {
        return compareDelay((Port) another);
    }

    public void recordResult(int successPercent, long averageRtt) {

    }

    /**
     * Measured delays (0 or more) sort before unmeasured ones (-1); equal delays compare as 0.
     */
    public int compareDelay(Port that) {
        if (this.delay == that.delay) {
            return 0;
        }

        if (this.delay >= 0) {
            // If both are measured, the smaller delay comes first.
            if (that.delay < 0 || this.delay <= that.delay) {
                return -1;
            }
        }

        return 1;
    }
}
