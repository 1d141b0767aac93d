/*
 * compareTo swaps the Long.compare operands so that a later purchaseTime sorts first; times 200
 * and 100 put the 200 order ahead.
 */
package com.velvovia.vpn.apps;

/**
 * One purchase order; orders sort newest first.
 */
public class AppUsage implements Comparable<AppUsage> {
    public String orderId;
    public String packageName;
    public String productId;
    public long purchaseTime;
    public long bytes;
    public long times;
    public int serviceType;

    @Override
    public int compareTo(AppUsage another) {
        return Long.compare(another.purchaseTime, purchaseTime);
    }
}
