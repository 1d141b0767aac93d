/*
 * Exercises a whole connection in a Robolectric sandbox with shadowed local sockets and a shadowed
 * VpnService.Builder, against a stub ApiServer. The test clears leftover singletons, loads the
 * server list on a ServerListThread, waits until a config template can be built, and runs the port
 * tester. It then connects, starts OpenVpnService by hand, and waits for the right status and
 * traffic broadcasts. Finally it tears the connection down and waits for the last status to be 0.
 * A broadcast receiver records the status codes and the received byte count that these waits read.
 */
package com.velvovia.vpn.connect;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.model.Host;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.vpn.VpnManager;

import com.velvovia.vpn.background.PortTester;
import com.velvovia.vpn.background.ServerListThread;
import com.velvovia.vpn.callback.ServerListCallback;
import com.velvovia.vpn.db.dao.UncommitConnDao;
import com.velvovia.vpn.ui.ConfigBuilder;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import shadow.ShadowLocalServerSocket;
import shadow.ShadowLocalSocket;
import shadow.ShadowVpnServiceBuilder;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowVpnServiceBuilder.class})
public class VpnConnectTest {
    // The receiver fills these fields while the polling lambdas read them, hence the copy-on-write
    // list and the volatile field.
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private volatile long received;

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        fail("timed out");
    }

    @Test
    public void connectsWithTrafficThenDisconnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer api = ApiServer.start(app, 0);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "connect-test");
        IntentFilter filter = new IntentFilter(OpenVpnService.BROADCAST_SERVICE_STATUS);
        filter.addAction(OpenVpnService.BROADCAST_SERVICE_TRAFFIC);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Traffic broadcasts carry recv. Status broadcasts without an error extra are
                // recorded, with -1 if the status extra is missing.
                if (intent.hasExtra("recv")) received = intent.getLongExtra("recv", 0);
                else if (!intent.hasExtra("error")) statuses.add(intent.getIntExtra("status", -1));
            }
        }, filter);

        // Singletons of an earlier test in this sandbox hold its application.
        for (Class<?> c : new Class<?>[]{VpnConnector.class, VpnManager.class, UncommitConnDao.class, ConfigBuilder.class}) {
            // ConfigBuilder keeps its singleton in a field named template; the other classes keep
            // theirs in instance. Setting them to null makes the next getInstance build new ones
            // for this application.
            Field field = c.getDeclaredField(c == ConfigBuilder.class ? "template" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        GlobalState.session = null;
        GlobalState.servers = null;
        new ServerListThread(new ServerListCallback() {
            public void onStart() {
            }

            public void onLoaded(List<Host> servers) {
                GlobalState.servers = servers;
            }

            public void onUpdated(List<Host> servers) {
            }
        }, true).start();
        // Waits until the list has loaded and a config can be built. Any exception before then
        // counts as not ready.
        await(() -> {
            try {
                return GlobalState.servers != null && ConfigBuilder.buildConfig() != null;
            } catch (Exception e) {
                return false;
            }
        });
        // The port tester runs on this thread, so the server choice below already sees its
        // results.
        new PortTester(GlobalState.servers, null).run();
        assertTrue(ServerListManager.getInstance().selectServer() != null);

        VpnConnector.getInstance().connect("test");
        // The system's part: start the service that the connector asked for.
        Robolectric.buildService(OpenVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits for status 8 among the broadcasts and for a positive received byte count.
        await(() -> statuses.contains(8) && received > 0);

        VpnConnector.getInstance().cleanupConnection();
        // After cleanup, the last recorded status must be 0.
        await(() -> statuses.get(statuses.size() - 1) == 0);
        api.stop();
    }
}
