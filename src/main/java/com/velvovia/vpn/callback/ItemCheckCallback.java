/*
 * Reports whether a connection record was submitted, along with the record itself.
 */
package com.velvovia.vpn.callback;

import co.mellevel.lib.model.ConnInfo;

public interface ItemCheckCallback {
    void onSubmitted(ConnInfo info, boolean success);
}
