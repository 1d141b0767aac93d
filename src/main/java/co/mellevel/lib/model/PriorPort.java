/*
 * Port that turns probe results into a delay score and prints its fields for logging.
 */
package co.mellevel.lib.model;

public class PriorPort extends Port {
    public int failures;

    @Override
    public String toString() {
        return "PriorPort" +
                " [host=" + host +
                ", proto=" + protocol +
                ", port=" + port +
                ", isConnect=" + connected +
                ", success=" + score +
                ", avgSpeed=" + avgSpeed +
                ", delay=" + delay + "]";
    }

    @Override
    public void recordResult(int successPercent, long averageRtt) {
        score = successPercent;
        avgSpeed = averageRtt;

        if (score > 0 && avgSpeed > 0) {
            // Weights loss at 0.7 and round trip at 0.3, then truncates: score 70 and avgSpeed 50
            // give 30*0.7 + 50*0.3 = 36; if either is zero, delay keeps its previous value.
            delay = (long) ((100 - score) * 0.7F + avgSpeed * 0.3F);
        }
    }
}
