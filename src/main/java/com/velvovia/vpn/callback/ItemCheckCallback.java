package com.velvovia.vpn.callback;

import co.mellevel.lib.model.ConnInfo;

public interface ItemCheckCallback {
    void onItemChecked(ConnInfo info, boolean success);
}
