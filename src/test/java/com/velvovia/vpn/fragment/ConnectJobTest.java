/*
 * Runs the whole app in Robolectric through AppHost, with shadowed local sockets and VPN builder,
 * and checks connection behaviour end to end. launch registers a receiver that records every
 * service status in order and, on status 3, copies the remote lines of client.conf. runUntil
 * advances the app in 250 ms steps for up to 90 s and presses back whenever a screen other than
 * MainActivity is on top. The tests check the order of statuses, the day's traffic count across
 * sessions and home screens, retries over hosts and ports after a refused login, and the reconnect
 * offer after a stalled session.
 */
package com.velvovia.vpn.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.vpn.VpnManager;

import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.connect.VpnConnector;
import com.velvovia.vpn.db.dao.UncommitConnDao;
import com.velvovia.vpn.dialog.VpnDisconnectDialog;
import com.velvovia.vpn.receiver.TrafficStatsReceiver;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.FileUtils;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import shadow.ShadowLocalServerSocket;
import shadow.ShadowLocalSocket;
import shadow.ShadowVpnServiceBuilder;
import start.AppHost;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowVpnServiceBuilder.class})
public class ConnectJobTest {
    // Set by launch and stopped after each test.
    private AppHost host;
    // Appended by broadcast receivers and read by the test; copy-on-write lists let reads iterate
    // while appends happen.
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    /** The remote line of client.conf at each start of the management thread. */
    private final List<String> remotes = new CopyOnWriteArrayList<>();

    private void launch() throws Exception {
        host = AppHost.launch();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("status", 0));
                // Only status 3 is followed by a read of the config file.
                if (statuses.get(statuses.size() - 1) != 3) return;
                try {
                    // Splits on LF or CRLF and keeps only lines that begin with "remote ".
                    for (String line : FileUtils.readString(context.getCacheDir() + "/client.conf", "UTF-8").split("\r?\n")) {
                        if (line.startsWith("remote ")) remotes.add(line);
                    }
                } catch (Exception e) {
                    // Rethrown as an assertion failure, so an unreadable config fails the test.
                    throw new AssertionError(e);
                }
            }
        }, new IntentFilter(OpenVpnService.BROADCAST_SERVICE_STATUS));
    }

    /** Lets the app run until done, closing what opens over the home screen as a user would. */
    private void runUntil(BooleanSupplier done) throws Exception {
        // The deadline is 90 s of real time, and the app runs 250 ms after each failed check.
        for (long end = System.currentTimeMillis() + 90000; !done.getAsBoolean(); host.run(250)) {
            // On timeout, the failure message is the screen's current texts.
            if (System.currentTimeMillis() > end) fail(host.texts());
            if (!(host.top() instanceof MainActivity)) host.pressBack();
        }
    }

    private boolean shows(String text) {
        // This is a substring match on the dump of the screen's texts.
        return host.texts().contains(text);
    }

    private static SharedPreferences prefs() {
        return VpnApplication.getPrefs();
    }

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    @Test
    public void connectsByItselfShowsTheTrafficThenDisconnects() throws Exception {
        launch();
        String connected = host.app.getString(R.string.check_status_connected);
        // Waits for three things: the connected label, a nonzero day count, and at least one
        // connection record received by the API server.
        runUntil(() -> shows(connected) && prefs().getLong("total_byte_count_today", 0) > 0 && !host.api.connInfos.isEmpty());

        // The first status heard after launch is 3.
        assertEquals(3, (int) statuses.get(0));
        assertTrue(statuses.toString(), statuses.indexOf(5) < statuses.indexOf(8));
        // -1 is the status that the last test sends with an error extra.
        assertFalse(statuses.contains(-1));
        // The available figure is the stored remaining traffic, formatted by formatBytes, in the
        // view labelled textViewAvailable.
        assertTrue(shows(AppUtils.formatBytes(prefs().getLong("remain_traffic", 0)) + "  [textViewAvailable]"));
        // The status notification's text starts with the connected label, two spaces and a down
        // arrow.
        assertNotNull(notification(connected + "  \u2193"));
        // The host sent to the API server is the address of the server the connector holds.
        assertEquals(VpnConnector.getInstance().getCurrentServer().address, host.api.connInfos.get(0).getString("host"));
        // No connection rows are left uncommitted in the local database.
        assertTrue(UncommitConnDao.getInstance(host.app).queryAll().isEmpty());

        disconnect();
        // A disconnect keeps the current server, and no second connection record is sent.
        assertFalse(VpnConnector.getInstance().getCurrentServer() == null);
        assertEquals(1, host.api.connInfos.size());
    }

    /** The status notification whose text starts so, or null. */
    private Notification notification(String text) {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // String.valueOf turns a missing content text into "null" instead of throwing, so such
        // notifications are simply skipped.
        return shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> String.valueOf(shadowOf(n).getContentText()).startsWith(text)).findFirst().orElse(null);
    }

    /** Disconnects through the home screen's button and the disconnect dialog. */
    private void disconnect() throws Exception {
        // A tap on the connect button while connected must open the disconnect dialog within 500
        // ms.
        host.tap("connect_button");
        host.run(500);
        assertTrue(host.top() instanceof VpnDisconnectDialog);
        host.tap("disconnect_button");
        // Done when the last status is 0 and the home screen shows the idle label.
        runUntil(() -> statuses.get(statuses.size() - 1) == 0 && shows(host.app.getString(R.string.check_status_touch_to_connect)));
    }

    @Test
    public void theDaysCountAddsEachSessionOnceWhateverTheHomeScreens() throws Exception {
        launch();
        // Each session's own total (sent + received) as its last traffic broadcast while connected gave it.
        List<Long> sessions = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter(OpenVpnService.BROADCAST_SERVICE_STATUS);
        filter.addAction(OpenVpnService.BROADCAST_SERVICE_TRAFFIC);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A new zero slot opens at the first broadcast, and again at a disconnected
                // broadcast after a session with traffic. Repeated broadcasts while disconnected
                // therefore add no empty sessions.
                if (sessions.isEmpty() || !VpnManager.isConnected() && sessions.get(sessions.size() - 1) > 0) sessions.add(0L);
                if (VpnManager.isConnected() && OpenVpnService.BROADCAST_SERVICE_TRAFFIC.equals(intent.getAction())) {
                    // Each traffic broadcast overwrites the slot, e.g. sent 100 + recv 400 and
                    // then sent 150 + recv 600 leave 750.
                    sessions.set(sessions.size() - 1, intent.getLongExtra("sent", 0) + intent.getLongExtra("recv", 0));
                }
            }
        }, filter);
        runUntil(() -> !sessions.isEmpty() && sessions.get(0) > 0);
        disconnect();
        // After one session, the day count equals that session's total exactly.
        assertEquals((long) sessions.get(0), prefs().getLong("total_byte_count_today", 0));

        host.tap("connect_button");
        runUntil(() -> sessions.size() == 2 && sessions.get(1) > 0);
        // Home again from the status notification: a second MainActivity with its own receiver.
        Activity home = host.top();
        notification(host.app.getString(R.string.check_status_connected)).contentIntent.send();
        long before = sessions.get(1);
        // Waits until the new home screen is on top and more traffic is counted, so both home
        // screens hear the traffic.
        runUntil(() -> host.top() != home && sessions.get(1) > before);
        disconnect();
        // Two home screens' receivers still add the second session only once.
        assertEquals(sessions.get(0) + sessions.get(1), prefs().getLong("total_byte_count_today", 0));
    }

    @Test
    public void aNewConnectionsSmallerTotalAddsToTheDaysCount() throws Exception {
        launch();
        // Waits for a connected session to put traffic into the day count.
        runUntil(() -> prefs().getLong("total_byte_count_today", 0) > 0);
        long before = prefs().getLong("total_byte_count_today", 0);
        // The first report of a connection made again while no home screen heard the disconnect.
        new TrafficStatsReceiver().onReceive(host.app, new Intent(OpenVpnService.BROADCAST_SERVICE_TRAFFIC)
                .putExtra("sent", 1L).putExtra("recv", 2L));
        // 1 + 2 = 3 bytes is added to the count, even though the new total is below the count
        // already stored.
        assertEquals(before + 3, prefs().getLong("total_byte_count_today", 0));
    }

    @Test
    public void aRefusedLoginTriesBothPortsOfFourHostsThenOffersFeedback() throws Exception {
        launch();
        runUntil(() -> GlobalState.session != null);
        // Traffic used up: the VPN server stand-in refuses the login.
        ApiServer.charge("u" + GlobalState.session.uid, 1L << 40);
        // Waits for the single-button view and for no status view.
        runUntil(() -> shows("[single_button]") && !shows("[textViewStatus"));

        // Four hosts with two ports each give eight config starts.
        assertEquals(remotes.toString(), 8, remotes.size());
        HashSet<String> hosts = new HashSet<>();
        // Each pair is the same host, first over udp, then on its own port over tcp; the host set
        // rejects repeats, so the four hosts are distinct.
        for (int i = 0; i < 8; i += 2) {
            String address = remotes.get(i).split(" ")[1];
            assertTrue(remotes.get(i).endsWith("udp") && remotes.get(i + 1).equals("remote " + address + " "
                    + remotes.get(i + 1).split(" ")[2] + " tcp"));
            assertTrue(hosts.add(address));
        }
        // The stored checked server is the host of the last attempt.
        assertEquals(remotes.get(7).split(" ")[1], prefs().getString("checked_server", null));
        assertTrue(shows(host.app.getString(R.string.check_status_touch_to_connect)));
        runUntil(() -> !host.api.connLogs.isEmpty());
        // The first uploaded connection log carries the "Verification Failed" text.
        assertTrue(host.api.connLogs.get(0).getString("log").contains("Verification Failed"));
    }

    @Test
    public void aSessionThatStopsReceivingEndsWithTheOfferToReconnect() throws Exception {
        // Turning off connect-on-start keeps the app idle until the test sends statuses itself.
        prefs().edit().putBoolean("connect_when_vpn_starts", false).commit();
        launch();
        String idle = host.app.getString(R.string.check_status_touch_to_connect);
        runUntil(() -> GlobalState.servers != null && shows(idle));

        // A status 8 broadcast alone switches the home screen to connected, with no real tunnel.
        host.app.sendBroadcast(new Intent(OpenVpnService.BROADCAST_SERVICE_STATUS).putExtra("status", 8));
        runUntil(() -> shows(host.app.getString(R.string.check_status_connected)));
        // What the management thread reports when the received count stalls.
        host.app.sendBroadcast(new Intent(OpenVpnService.BROADCAST_SERVICE_STATUS).putExtra("status", -1)
                .putExtra("error", "Client recv timeout, thread abort"));
        // Status 0 after the error is the disconnect that should lead to the reconnect offer.
        host.app.sendBroadcast(new Intent(OpenVpnService.BROADCAST_SERVICE_STATUS).putExtra("status", 0));
        String reconnect = host.app.getString(R.string.dialog_reconnect_message);
        // Done when the idle label shows and an AlertDialog with the reconnect message is showing.
        runUntil(() -> shows(idle) && ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d instanceof AlertDialog && reconnect.equals(shadowOf((AlertDialog) d).getMessage().toString())));
    }
}
