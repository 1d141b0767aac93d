/*
 * Callback pair told when something opens and when it closes.
 */
package com.velvovia.vpn.callback;

public interface ActionCallback {
    void onOpen();

    void onClose();
}
