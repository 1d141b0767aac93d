package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;

import co.mellevel.lib.vpn.VpnManager;
import com.velvovia.vpn.service.VpnStatusService;

import free.vpn.unblock.proxy.vpnmaster.R;

public class AuthorityActivity extends BaseActivity {

    private VpnManager vpnManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);

        vpnManager = VpnManager.getInstance(this);
        // A null prepare intent means VPN permission is already granted, so the service starts
        // directly.
        Intent prepare = vpnManager.getPrepareIntent();
        if (prepare != null) {
            startActivityForResult(prepare, 10019);
        } else {
            startVpnService();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10019 pairs this result with the permission request started in onCreate; a
        // denied request, or a result with any other code, just closes the screen.
        if (requestCode == 10019 && resultCode == RESULT_OK) {
            startVpnService();
        } else {
            finish();
        }
    }

    private void startVpnService() {
        Intent service = new Intent(this, VpnStatusService.class);
        startService(service);
        finish();
    }
}
