/*
 * Unit tests of the ServerListManager singleton. sortServers is checked for grouping favourites,
 * VIP and other servers, for ordering by latency and score, and for saving the list and a checked
 * server. fetchServers is checked for loading a cached list without its unreachable hosts and for
 * pinging hosts one at a time. selectServer is checked for keeping a usable saved choice or
 * falling back to the first server the session may use. The tests share the GlobalState statics
 * and the app preferences, so most of them reset the session and the server list first.
 */
package com.velvovia.vpn.connect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.model.Endpoint;
import co.mellevel.lib.model.Host;
import co.mellevel.lib.model.Settings;

import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.callback.ServerListCallback;
import com.velvovia.vpn.ui.FileUtils;

import free.vpn.unblock.proxy.vpnmaster.R;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerListManagerTest {
    private final ServerListManager manager = ServerListManager.getInstance();

    private static Host host(String address, int latency, boolean vip) {
        Host host = new Host();
        host.address = address;
        host.latency = latency;
        host.selected = vip;
        return host;
    }

    /**
     * Section rows, marked by weight -1, appear as their name in brackets; server rows appear as
     * their address.
     */
    private static List<String> names(List<Host> hosts) {
        List<String> names = new ArrayList<>();
        for (Host host : hosts) names.add(host.weight == -1 ? "[" + host.name + "]" : host.address);
        return names;
    }

    @Test
    public void groupsFavouritesThenVipThenOtherServersAndSavesTheList() {
        // The favourite is marked tested and is already in GlobalState.servers when the list is
        // sorted.
        Host favourite = host("fav", 80, false);
        favourite.tested = true;
        GlobalState.servers = new ArrayList<>(Arrays.asList(favourite));
        GlobalState.session = new Settings();
        List<Host> list = new ArrayList<>(Arrays.asList(host("dead", -1, false), host("vip", 10, true), host("fast", 20, false), favourite));

        manager.sortServers(list);

        String tag = "[" + VpnApplication.getInstance().getString(R.string.tag_favourite_server) + "]";
        String all = "[" + VpnApplication.getInstance().getString(R.string.vpn_servers) + "]";
        // Expected order: the favourites header, fav, the all-servers header, then vip, fast at
        // latency 20, and dead at latency -1 last.
        assertEquals(Arrays.asList(tag, "fav", all, "vip", "fast", "dead"), names(GlobalState.servers));
        assertEquals("fav", VpnApplication.getPrefs().getString("checked_server", null));
        // The saved file must hold the same entries as list after the call.
        assertEquals(names(list), names(FileUtils.<Host>loadList(Constants.SERVER_LIST_FILE)));
    }

    @Test
    public void pingsEachCachedHostInTurnWhileTheUnreachableOnesAreDropped() throws Exception {
        // The first host's config answers only once the loaded list is out, and then with an error.
        CountDownLatch loaded = new CountDownLatch(1);
        // The HttpServer handler threads append to this list while the test thread reads it, hence
        // the copy-on-write list.
        List<String> requested = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            try {
                // The request for /b blocks until the latch is released, and then gets a 404.
                if (path.equals("/b")) loaded.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The paths are ASCII, so path.length() equals the number of bytes written.
            exchange.sendResponseHeaders(path.equals("/b") ? 404 : 200, path.length());
            exchange.getResponseBody().write(path.getBytes());
            exchange.close();
        });
        server.start();
        List<Host> hosts = new ArrayList<>();
        for (String name : new String[]{"b", "a", "c"}) {
            Host host = host(name, 10, false);
            // Host b is marked unreachable; a and c are reachable. Each host's config URL is the
            // stub path of its own name.
            host.reachable = !name.equals("b");
            Endpoint config = new Endpoint();
            config.path = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
            host.payload = config;
            hosts.add(host);
        }
        // Saving to SERVER_LIST_FILE gives fetchServers a cached list to load, with b first.
        FileUtils.saveList(hosts, Constants.SERVER_LIST_FILE);

        List<List<Host>> lists = new CopyOnWriteArrayList<>();
        manager.fetchServers(new ServerListCallback() {
            public void onStart() {
            }

            public void onLoaded(List<Host> servers) {
                lists.add(servers);
            }

            public void onUpdated(List<Host> servers) {
            }
        }, false);
        // Polls up to 100 times at 50 ms, idling the main looper so a callback posted there can
        // reach onLoaded.
        for (int i = 0; i < 100 && lists.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loaded list drops the unreachable b and keeps a and c in their saved order.
        assertEquals(Arrays.asList("a", "c"), names(lists.get(0)));
        loaded.countDown();
        for (int i = 0; i < 100 && requested.size() < 2; i++) Thread.sleep(50);
        server.stop(0);
        // The exact list shows that /a was requested only after /b had answered, so the pings run
        // in list order, one at a time. The server stops as soon as two requests have arrived.
        assertEquals(Arrays.asList("/b", "/a"), requested);
    }

    @Test
    public void choosesTheLastServerOrTheFirstOneTheSessionMayUse() {
        GlobalState.session = new Settings();
        GlobalState.servers = null;
        manager.sortServers(new ArrayList<>(Arrays.asList(host("vip", 10, true), host("fast", 20, false), host("dead", -1, false))));
        // The session is not VIP, so the VIP server is skipped and fast, the next usable one, is
        // chosen.
        assertEquals("fast", manager.selectServer().address);

        GlobalState.session.vip = true;
        // The saved choice dead is unusable, so the now-VIP session falls back to vip, the first
        // server.
        VpnApplication.getPrefs().edit().putString("checked_server", "dead").commit();
        assertEquals("vip", manager.selectServer().address);

        // A saved choice that is usable is kept.
        VpnApplication.getPrefs().edit().putString("checked_server", "fast").commit();
        assertEquals("fast", manager.selectServer().address);
    }

    @Test
    public void serversOfEqualLatencyAreSortedByScore() {
        GlobalState.session = new Settings();
        GlobalState.servers = null;
        Host high = host("high", 20, false);
        // Only high gets a score, so it must sort ahead of low at the same latency.
        high.score = 9;
        manager.sortServers(new ArrayList<>(Arrays.asList(high, host("low", 20, false), host("fast", 10, false))));
        // subList(2, 5) skips the two section rows, the favourites section being empty. That
        // leaves fast at latency 10 first, then high before low.
        assertEquals(Arrays.asList("fast", "high", "low"), names(GlobalState.servers).subList(2, 5));
    }
}
