/*
 * Gives each Robolectric test a new server, a device clock at host time, a random device id and no
 * session, and stops the server afterwards. Subclasses read api for its base URL and records.
 * await idles the main looper between polls, started picks a launched activity out of the recorded
 * queue, and remainTraffic reads the balance the app saved.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.vpn.VpnManager;

import com.velvovia.vpn.connect.VpnConnector;
import com.velvovia.vpn.db.dao.UncommitConnDao;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import start.AppHost;
import stubserver.ApiServer;

/** A fresh device and account on the stub API server for each test. */
public abstract class AppTestBase {
    /**
     * MB is 1 << 20 = 1 048 576 bytes, so 510 * MB is 534 773 760. DAY is the server's day length,
     * which subclasses subtract from saved stamps.
     */
    static final long MB = 1 << 20, DAY = ApiServer.DAY;
    Application app;
    ApiServer api;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = ApiServer.start(app, 0);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        // Singletons of an earlier test in this sandbox hold its application.
        AppHost.clearInstances(VpnManager.class, VpnConnector.class, UncommitConnDao.class);
        // With no session, tests that need an account call activate themselves and then read
        // GlobalState.session.
        GlobalState.session = null;
    }

    @After
    public void stopServer() {
        api.stop();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 30 s, sleeping 20 ms after each check. idle runs only tasks already due
        // and does not move the looper's clock on.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /** The next activity started for the given class, skipping others. */
    Intent started(Class<?> cls) {
        // Each intent taken from the queue is gone, so non-matching ones are lost. Implicit
        // intents (no component) never match, and null means the queue ran out.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    static long remainTraffic() {
        return VpnApplication.getPrefs().getLong("remain_traffic", 0);
    }
}
