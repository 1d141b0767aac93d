/*
 * Delivers a Span value to a listener whenever a status is reported.
 */
package com.velvovia.vpn.callback;

import co.mellevel.lib.model.Span;

public interface StatusCallback {
    void onStatus(Span span);
}
