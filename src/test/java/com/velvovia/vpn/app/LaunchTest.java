/*
 * Launches the app as the launcher would and checks that the home screen is on top, that its main
 * views are on screen and that the scanning status is among the shown texts.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import free.vpn.unblock.proxy.vpnmaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherIntentOpensTheHomeScreen() throws Exception {
        AppHost host = AppHost.launch();
        try {
            Activity home = host.top();
            assertTrue(home instanceof MainActivity);
            for (int id : new int[]{R.id.connect_button, R.id.statusView, R.id.flagview, R.id.setting_layout,
                    R.id.bonus_layout, R.id.app_listview}) {
                // Each view's resource entry name is the failure message.
                assertTrue(home.getResources().getResourceEntryName(id), home.findViewById(id).isShown());
            }
            // When the text is missing, the failure message is everything host.texts() shows.
            assertTrue(host.texts(), host.texts().contains(home.getString(R.string.check_status_scaning)));
        } finally {
            host.stop();
        }
    }
}
