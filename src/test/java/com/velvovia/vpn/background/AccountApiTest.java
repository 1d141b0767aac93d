/*
 * Tests ServerApi and VpnManager against a stub ApiServer that is started before each test and
 * stopped after it. Each test activates with a fresh random ANDROID_ID, so it works on a new
 * account. The tests check activation and the server list, bonus traffic, a reported purchase, and
 * sign-in day counting, in each case through the remaining traffic the server reports.
 */
package com.velvovia.vpn.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.model.Endpoint;
import co.mellevel.lib.model.Host;
import co.mellevel.lib.model.PriorPort;
import co.mellevel.lib.vpn.VpnManager;

import com.velvovia.vending.billing.iab.util.IabPurchase;
import com.velvovia.vpn.apps.PromoInfo;

import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
    /**
     * 1 << 20 is 1,048,576 bytes.
     */
    private static final long MB = 1 << 20;
    private Context context;
    private ApiServer api;
    private VpnManager vpn;

    @Before
    public void activate() throws Exception {
        context = RuntimeEnvironment.getApplication();
        api = ApiServer.start(context, 0);
        // A random device id and a null session make the activate call below create a new account
        // for every test.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        vpn = VpnManager.getInstance(context);
        GlobalState.session = null;
        vpn.activate(null);
    }

    @After
    public void stop() {
        api.stop();
    }

    /**
     * The remaining traffic in bytes is the start field of the queryRemain result.
     */
    private long remainBytes() {
        return vpn.queryRemain(GlobalState.session).start;
    }

    @Test
    public void activationThenServerList() {
        assertTrue(GlobalState.session.userId > 0);
        assertFalse(GlobalState.session.vip);
        assertTrue(vpn.requestServerList(GlobalState.session));
        List<Host> hosts = vpn.getServerList();
        int vipHosts = 0;
        for (Host host : hosts) {
            if (host.selected) vipHosts++;
            // Each host's payload must carry the name "u" followed by the session uid, and its
            // first port must be a PriorPort.
            assertEquals("u" + GlobalState.session.uid, ((Endpoint) host.payload).name);
            assertTrue(host.getPorts().get(0) instanceof PriorPort);
        }
        assertEquals(8, hosts.size());
        assertEquals(1, vipHosts);
    }

    @Test
    public void bonusRaisesRemainingTraffic() {
        long before = remainBytes();
        // 200 MB is 209,715,200 bytes.
        assertEquals(200 * MB, ServerApi.reportBonus("rate_app", context.getPackageName(), null).rewardBytes);
        assertEquals(before + 200 * MB, remainBytes());
    }

    @Test
    public void purchaseIsReportedAndApplied() throws Exception {
        IabPurchase purchase = new IabPurchase("inapp", "{\"orderId\":\"GPA.1-" + GlobalState.session.uid
                + "\",\"packageName\":\"" + context.getPackageName() + "\",\"productId\":\"vpn_day_30\","
                + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"t\"}", "signature");
        // 30 days is 2,592,000 seconds. After the purchase, the remaining traffic reads -1.
        assertEquals(30 * 86400, ServerApi.reportPurchase(purchase).end);
        assertEquals(-1, remainBytes());
    }

    @Test
    public void signInDaysAreCounted() {
        long before = remainBytes();
        // signIn counts day 1 but does not claim it. Claiming then marks the day as signed.
        PromoInfo today = ServerApi.signIn();
        assertEquals(1, today.signDays);
        assertFalse(today.signedToday);
        assertTrue(ServerApi.claimSignInBonus().signedToday);
        // Shifting the stub's clock by a day makes the next claim count as day 2. The shift is
        // undone in finally even when an assertion fails.
        api.clockShift += ApiServer.DAY;
        try {
            PromoInfo next = ServerApi.claimSignInBonus();
            assertEquals(2, next.signDays);
            // The two claims add 10 MB and 50 MB, that is before plus 62,914,560 bytes.
            assertEquals(before + 10 * MB + 50 * MB, remainBytes());
        } finally {
            api.clockShift -= ApiServer.DAY;
        }
    }
}
