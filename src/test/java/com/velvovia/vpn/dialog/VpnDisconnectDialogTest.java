/*
 * Checks that each tap on the disconnect dialog's native ad earns 20 MB of traffic, that the
 * dialog's data panel shows the smaller deficit and that the earned total is saved in preferences.
 * The test starts a stub API server, resets shared singletons, sets the day's usage to 50 MB and
 * loads the ads before it builds the dialog activity. Each of two rounds taps the ad, stops the
 * activity and runs the main looper until a reward notification is posted. It then sends that
 * notification's intent back to the activity and checks the panel and the stored total.
 */
package com.velvovia.vpn.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.vpn.VpnManager;

import com.velvovia.vpn.ad.NativeAdManager;
import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.connect.NotificationHelper;
import com.velvovia.vpn.ui.AppUtils;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import start.AppHost;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class VpnDisconnectDialogTest {
    /**
     * 1 << 20 is 1,048,576 bytes, so 50 * MB is 52,428,800 bytes, computed as a long.
     */
    private static final long MB = 1 << 20;

    @Test
    public void eachClickOnTheNativeAdEarnsTrafficThatShowsInThePanelAndIsKept() throws Exception {
        // Sets the sandbox clock to the real current time before any app code reads it.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; the server is stopped in the finally block.
        ApiServer api = ApiServer.start(0, new JSONArray());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "native-ad-test");
        // Singletons of an earlier test in this sandbox hold its application and session.
        AppHost.clearInstances(VpnManager.class, NotificationHelper.class);
        GlobalState.session = null;
        // 50 MB used today is what the panel shows before any reward.
        VpnApplication.getPrefs().edit().putLong("total_byte_count_today", 50 * MB).commit();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        try {
            NativeAdManager.init(app);
            NativeAdManager.loadAll();
            // Runs the ad-load callbacks now, so the ad layout is already filled when the dialog
            // is built.
            shadowOf(Looper.getMainLooper()).idle();
            // setup() takes the activity through create, start and resume.
            ActivityController<VpnDisconnectDialog> controller = Robolectric.buildActivity(VpnDisconnectDialog.class).setup();
            VpnDisconnectDialog dialog = controller.get();
            TextView panel = dialog.findViewById(R.id.data_used_text);
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.large_ad_layout).getVisibility());
            assertEquals("-" + AppUtils.formatBytes(50 * MB), panel.getText().toString());

            for (int click = 1; click <= 2; click++) {
                dialog.findViewById(R.id.ad_layout).performClick();
                controller.pause().stop();
                // Clearing the notifications makes the wait below end only on a new one; in the
                // second round the first reward's notification would otherwise end it at once.
                manager.cancelAll();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                // Polls in real time for up to 20 s in 50 ms steps, running main-looper tasks each
                // time, until a notification appears.
                for (long end = System.currentTimeMillis() + 20000; notifications.size() == 0; Thread.sleep(50)) {
                    if (System.currentTimeMillis() > end) fail("no reward");
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // Delivers the saved intent of the notification's PendingIntent as a new intent
                // and brings the activity back, as a tap on the notification would.
                controller.newIntent(shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent())
                        .restart().resume();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // Click 1 leaves -30 MB (50 - 20) and click 2 leaves -10 MB.
                assertEquals("-" + AppUtils.formatBytes((50 - 20 * click) * MB), panel.getText().toString());
                // The total grows by 20 MB per click: 20,971,520 bytes, then 41,943,040.
                assertEquals(20 * click * MB, VpnApplication.getPrefs().getLong("traffic_earned_by_du_ad", 0));
            }
        } finally {
            api.stop();
        }
    }
}
