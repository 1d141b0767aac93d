package com.velvovia.vpn.apps;

/**
 * Result of a bonus request: the remaining traffic and time, and the bonus bytes and time granted.
 */
public class TimeWindow {
    public long remainTraffic;
    public long remainTime;
    public long rewardBytes;
    public long rewardTime;

    /**
     * All four arguments are longs, so swapping two still compiles; keep the declared order.
     */
    public TimeWindow(long remainTraffic, long remainTime, long rewardBytes, long rewardTime) {
        this.remainTraffic = remainTraffic;
        this.remainTime = remainTime;
        this.rewardBytes = rewardBytes;
        this.rewardTime = rewardTime;
    }
}
