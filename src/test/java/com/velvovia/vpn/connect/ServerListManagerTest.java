package com.velvovia.vpn.connect;

import static org.junit.Assert.assertEquals;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.model.Host;
import co.mellevel.lib.model.Settings2;

import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.ui.FileUtils;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    private static List<String> names(List<Host> hosts) {
        List<String> names = new ArrayList<>();
        for (Host host : hosts) names.add(host.weight == -1 ? "[" + host.name + "]" : host.address);
        return names;
    }

    @Test
    public void groupsFavouritesThenVipThenOtherServersAndSavesTheList() {
        Host favourite = host("fav", 80, false);
        favourite.tested = true;
        GlobalState.servers = new ArrayList<>(Arrays.asList(favourite));
        GlobalState.session = new Settings2();
        List<Host> list = new ArrayList<>(Arrays.asList(host("dead", -1, false), host("vip", 10, true), host("fast", 20, false), favourite));

        manager.sortServers(list);

        String tag = "[" + VpnApplication.getInstance().getString(R.string.tag_favourite_server) + "]";
        String all = "[" + VpnApplication.getInstance().getString(R.string.vpn_servers) + "]";
        assertEquals(Arrays.asList(tag, "fav", all, "vip", "fast", "dead"), names(GlobalState.servers));
        assertEquals("fav", VpnApplication.getPrefs().getString("checked_server", null));
        assertEquals(names(list), names(FileUtils.<Host>loadList(Constants.SERVER_LIST_FILE)));
    }

    @Test
    public void choosesTheLastServerOrTheFirstOneTheSessionMayUse() {
        GlobalState.session = new Settings2();
        GlobalState.servers = null;
        manager.sortServers(new ArrayList<>(Arrays.asList(host("vip", 10, true), host("fast", 20, false), host("dead", -1, false))));
        assertEquals("fast", manager.selectServer().address);

        GlobalState.session.vip = true;
        VpnApplication.getPrefs().edit().putString("checked_server", "dead").commit();
        assertEquals("vip", manager.selectServer().address);

        VpnApplication.getPrefs().edit().putString("checked_server", "fast").commit();
        assertEquals("fast", manager.selectServer().address);
    }

    @Test
    public void serversOfEqualLatencyAreSortedByScore() {
        GlobalState.session = new Settings2();
        GlobalState.servers = null;
        Host high = host("high", 20, false);
        high.score = 9;
        manager.sortServers(new ArrayList<>(Arrays.asList(high, host("low", 20, false), host("fast", 10, false))));
        assertEquals(Arrays.asList("fast", "high", "low"), names(GlobalState.servers).subList(2, 5));
    }
}
