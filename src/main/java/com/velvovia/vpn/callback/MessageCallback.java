/*
 * Single-method callback that delivers a text message to a listener.
 */
package com.velvovia.vpn.callback;

public interface MessageCallback {
    void onMessage(String message);
}
