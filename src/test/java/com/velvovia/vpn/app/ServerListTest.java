/*
 * Robolectric tests of the server list screen. The first test drives the launched app from end to
 * end: it leaves the daily bonus screen, waits for a connection, opens the list through the flag
 * view and clicks a server of another country. It then waits until the main screen is connected
 * again through that server, and checks the saved choice and the flag image. The other tests feed
 * hosts to ServerListManager.sortServers and build NetworkActivity directly. They check the row
 * order, which clicks a non-VIP session may make, and how the like button moves a server into
 * favourites. These tests share the GlobalState.session and GlobalState.servers statics, so each
 * one resets them before it starts.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.model.Host;
import co.mellevel.lib.model.Settings;
import co.mellevel.lib.vpn.VpnManager;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvovia.vpn.connect.ServerListManager;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import shadow.ShadowLocalServerSocket;
import shadow.ShadowLocalSocket;
import shadow.ShadowVpnServiceBuilder;
import start.AppHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowVpnServiceBuilder.class})
public class ServerListTest {

    // Rows and clicks go to the inner ListView that the pull-to-refresh wrapper holds, not to the
    // wrapper itself.
    private static ListView list(android.app.Activity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.listViewServers)).getRefreshableView();
    }

    // Checks done, then advances the host with run(200), and repeats. After 30 seconds it fails,
    // adding host.texts() to the message so a timeout shows what the app held at that moment.
    private static void until(AppHost host, BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); host.run(200)) {
            if (System.currentTimeMillis() > end) fail("timed out on " + host.texts());
        }
    }

    // Any read failure, such as client.conf not being written yet, gives an empty string. Callers
    // that poll with contains() therefore keep waiting instead of throwing.
    private static String conf(AppHost host) {
        try {
            return new String(Files.readAllBytes(new File(host.app.getCacheDir(), "client.conf").toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picksAServerOnTheListAndReconnectsThroughIt() throws Exception {
        AppHost host = AppHost.launch();
        try {
            // Launch ends on the daily sign-in bonus screen, so back must dismiss it before the
            // VPN connection can be awaited.
            until(host, () -> host.top() instanceof DailySignBonusActivity);
            host.pressBack();
            until(host, VpnManager::isConnected);
            String current = VpnApplication.getPrefs().getString("checked_server", "");
            String country = "";
            // Records the country of the connected server so the pick below can skip it and force
            // a real change of server. If several entries match, the last one wins.
            for (Host h : GlobalState.servers) if (h.address.equals(current)) country = h.country;
            host.tap("flagview");
            host.run(500);
            ListView list = list(host.top());
            // The walk starts at the last visible row and moves up past rows of the current
            // country. The chosen row therefore stays visible, and getChildAt can find its view.
            int pick = list.getLastVisiblePosition();
            while (((Host) list.getItemAtPosition(pick)).country.equals(country)) pick--;
            Host server = (Host) list.getItemAtPosition(pick);

            // ListView children cover only the visible rows, so the child index is the position
            // minus the first visible position. For example, pick 7 with first visible 2 is child
            // 5.
            list.performItemClick(list.getChildAt(pick - list.getFirstVisiblePosition()), pick, 0);
            until(host, () -> host.top() instanceof MainActivity && VpnManager.isConnected()
                    && conf(host).contains("remote " + server.address + " "));

            assertEquals(server.address, VpnApplication.getPrefs().getString("checked_server", ""));
            ImageView flag = (ImageView) host.top().findViewById(R.id.flagview).findViewById(R.id.imageViewFlag);
            Bitmap shown = ((BitmapDrawable) flag.getDrawable()).getBitmap();
            // Compares the top-left pixel of the shown flag with the asset flags/<country>.png.
            // NATIVE graphics mode is what gives real decoded bitmaps with real pixel values.
            Bitmap expected = BitmapFactory.decodeStream(host.app.getAssets().open("flags/" + server.country + ".png"));
            assertEquals(expected.getPixel(0, 0), shown.getPixel(0, 0));
        } finally {
            // Runs in finally so a failed wait still stops the host.
            host.stop();
        }
    }

    // The vip argument is stored in selected. These tests use a latency of -1 for a dead server,
    // which the sorted list puts last.
    private static Host host(String address, int latency, boolean vip) {
        Host host = new Host();
        host.address = address;
        host.latency = latency;
        host.selected = vip;
        return host;
    }

    // Starts at position 1 so that position 0 is never cast to Host. Section rows, marked by
    // weight -1, appear as "-".
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < list.getCount(); i++) {
            Host host = (Host) list.getItemAtPosition(i);
            rows.add(host.weight == -1 ? "-" : host.address);
        }
        return rows;
    }

    @Test
    public void onlyUsableServersTheSessionMayUseArePicked() {
        // A fresh non-VIP session and a null server list keep state left by other tests out of the
        // sort.
        GlobalState.session = new Settings();
        GlobalState.servers = null;
        ServerListManager.getInstance().sortServers(new ArrayList<>(Arrays.asList(
                host("127.0.0.8", 30, true), host("127.0.0.3", -1, false), host("127.0.0.2", 20, false))));
        NetworkActivity activity = Robolectric.buildActivity(NetworkActivity.class).setup().get();
        ListView list = list(activity);
        assertEquals(Arrays.asList("-", "-", "127.0.0.8", "127.0.0.2", "127.0.0.3"), rows(list));

        // A position is the rows index plus 1, so position 3 is the VIP 127.0.0.8. The non-VIP
        // session gets the buy-VIP toast instead.
        list.performItemClick(null, 3, 0);
        assertEquals(activity.getString(R.string.buy_vip_msg), ShadowToast.getTextOfLatestToast());
        // Position 2 is a section row and position 5 is the dead 127.0.0.3. Neither of them may
        // close the screen.
        list.performItemClick(null, 2, 0);
        list.performItemClick(null, 5, 0);
        // The one-second idle lets any delayed finish run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.isFinishing());

        // Once the session is VIP, the same row is accepted, and the screen finishes with the
        // address in the "host" extra.
        GlobalState.session.vip = true;
        list.performItemClick(null, 3, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertEquals("127.0.0.8", shadowOf(activity).getResultIntent().getStringExtra("host"));
    }

    @Test
    public void likeButtonMovesAServerToFavouritesAndItStaysThereAfterAFetch() {
        GlobalState.session = new Settings();
        GlobalState.servers = null;
        ServerListManager manager = ServerListManager.getInstance();
        manager.sortServers(new ArrayList<>(Arrays.asList(host("127.0.0.1", 10, false), host("127.0.0.2", 20, false))));
        ActivityController<NetworkActivity> controller = Robolectric.buildActivity(NetworkActivity.class).setup();
        // The idle lets the list lay out its children before getChildAt is used.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = list(controller.get());

        list.getChildAt(4 - list.getFirstVisiblePosition()).findViewById(R.id.like_button).performClick();
        // Pausing and resuming makes the screen show the list again, now with the liked server
        // under the first section.
        controller.pause().resume();
        assertEquals(Arrays.asList("-", "127.0.0.2", "-", "127.0.0.1"), rows(list));

        manager.sortServers(new ArrayList<>(Arrays.asList(host("127.0.0.1", 10, false), host("127.0.0.2", 20, false))));
        controller.pause().resume();
        assertEquals(Arrays.asList("-", "127.0.0.2", "-", "127.0.0.1"), rows(list));
    }
}
