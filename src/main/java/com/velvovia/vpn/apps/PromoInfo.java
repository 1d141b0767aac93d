package com.velvovia.vpn.apps;

/**
 * Daily sign-in state: days signed in a row, whether today's bonus was taken, and its size.
 */
public class PromoInfo {
    public int signDays;
    public boolean signedToday;
    /**
     * The bonus size, counted in bytes.
     */
    public long trafficBytes;
}
