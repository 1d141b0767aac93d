/*
 * Robolectric tests that run the app's background work end to end: the launch-with-VPN prompt and
 * its three answers, the foreground watch in CheckP2pService, connecting at boot, refused consent,
 * traffic earned from installs, saved launch records and the daily byte-count reset. Four tests
 * start the app through launch and then tell it which package is in front by adding usage stats
 * with front. They poll with until, which calls host.run(500) between checks up to 60 times and
 * presses back past the daily sign-in offer. freshProcess and stop reset the process-wide statics
 * the tests share: CheckP2pService's two thread fields and Constants.launchRecords.
 */
package com.velvovia.vpn.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import co.mellevel.lib.vpn.VpnManager;

import com.velvovia.vpn.ad.platform.vpn.VpnAdManager;
import com.velvovia.vpn.app.AuthorityActivity;
import com.velvovia.vpn.app.DailySignBonusActivity;
import com.velvovia.vpn.app.LaunchWithVpnActivity;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.apps.LaunchRecord;
import com.velvovia.vpn.receiver.AppInstallReceiver;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import shadow.ShadowLocalServerSocket;
import shadow.ShadowLocalSocket;
import shadow.ShadowVpnServiceBuilder;
import start.AppHost;

/** The background jobs as the user meets them, with the host reporting the app in front through usage stats. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowVpnServiceBuilder.class})
public class BackgroundJobsTest {
    // Package names of three apps that the last test finds among the default launch records built
    // from Constants.DEFAULT_APPS.
    static final String YOUTUBE = "com.google.android.youtube", FACEBOOK = "com.facebook.katana", TWITTER = "com.twitter.android";
    // Set only by launch; it stays null in tests that never launch the app, so stop then skips the
    // host shutdown.
    AppHost host;

    // Runs before every test, so each test starts with no service threads recorded and no launch
    // records.
    @Before
    public void freshProcess() throws Exception {
        // The service's threads and the records are statics of the process an earlier test ran.
        for (String name : new String[]{"monitorThread", "packageWatchThread"}) {
            // getDeclaredField reaches the private fields; set(null, null) needs no instance
            // because both fields are static.
            Field field = CheckP2pService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // launchRecords is a static list that tests fill and count, as in the wait for size() ==
        // 3, so it must start empty.
        Constants.launchRecords.clear();
    }

    @After
    public void stop() throws Exception {
        if (host != null) {
            // The app's server check would run on into the next test: let it end first.
            until(() -> new File(VpnApplication.getFilesPath(Constants.SERVER_LIST_FILE)).exists());
            host.stop();
        }
        // Any monitor thread still stored when the test ends is interrupted here; freshProcess
        // then nulls the field before the next test.
        Field field = CheckP2pService.class.getDeclaredField("monitorThread");
        field.setAccessible(true);
        if (field.get(null) != null) ((Thread) field.get(null)).interrupt();
    }

    // Adds one daily usage-stats entry whose first, last and last-used times are all now, so the
    // newest entry is pkg's; each call adds a further entry to the shadow.
    private void front(String pkg) {
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    /** The system hands the broadcast to the receivers the manifest names; Robolectric drops their data filter. */
    private void installed(String pkg) {
        // The package travels in the data URI, for example package:com.example.clicked.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        // Each receiver is called directly on this thread with the app as context; no broadcast is
        // sent.
        for (BroadcastReceiver receiver : shadowOf(host.app).getReceiversForIntent(added)) receiver.onReceive(host.app, added);
    }

    private void until(BooleanSupplier done) throws Exception {
        // At most 60 rounds; done is checked again after the loop so a failure reports
        // host.texts() as its message.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            // The user closes the daily sign-in offer, which holds back the results for the home screen.
            if (host.top() instanceof DailySignBonusActivity) host.pressBack();
            host.run(500);
        }
        assertTrue(host.texts(), done.getAsBoolean());
    }

    private void answerPrompt(String pkg, int button) throws Exception {
        front(pkg);
        AlertDialog[] prompt = new AlertDialog[1];
        // The assignment inside anyMatch stores the matching dialog; it is never null there, so it
        // only records the match, and a one-element array is used because a lambda cannot assign
        // to a local variable.
        until(() -> host.top() instanceof LaunchWithVpnActivity && ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof AlertDialog && d.isShowing() && (prompt[0] = (AlertDialog) d) != null));
        // The button constant picks the answer: neutral, negative or positive in the test below.
        prompt[0].getButton(button).performClick();
        host.run(500);
    }

    /** The launcher opens the app, which is then in front; it does not connect by itself. */
    private void launch() throws Exception {
        // commit writes the preference synchronously, so it is stored before AppHost.launch starts
        // the app.
        VpnApplication.getPrefs().edit().putBoolean("connect_when_vpn_starts", false).commit();
        host = AppHost.launch();
        front(host.app.getPackageName());
    }

    @Test
    public void launchWithVpnPromptAndItsThreeAnswers() throws Exception {
        launch();
        // Each app is installed with a .Main activity that has a MAIN and LAUNCHER filter.
        for (String pkg : new String[]{YOUTUBE, FACEBOOK, TWITTER}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(host.app.getPackageManager()).installPackage(info);
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        // freshProcess emptied launchRecords, so the three records counted here are added while
        // this test runs.
        until(() -> Constants.launchRecords.size() == 3);

        // Neutral saves the record with neverAsk in the record file, and needsVpn turns false.
        answerPrompt(YOUTUBE, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(LaunchRecord.load(Constants.launchRecordFile).stream().anyMatch(r -> r.packageName.equals(YOUTUBE) && r.neverAsk));
        assertFalse(LaunchRecord.needsVpn(YOUTUBE));
        // Negative also makes needsVpn false and leaves the VPN disconnected.
        answerPrompt(FACEBOOK, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(LaunchRecord.needsVpn(FACEBOOK));
        assertFalse(VpnManager.isConnected());
        // Positive must open Twitter outside the app, seen as an intent in host.outside for that
        // package, and connect the VPN.
        answerPrompt(TWITTER, DialogInterface.BUTTON_POSITIVE);
        until(() -> host.outside.stream().anyMatch(i -> TWITTER.equals(i.getPackage())));
        assertTrue(VpnManager.isConnected());
        // Traffic through the tunnel shows as a positive byte count for today.
        until(() -> VpnApplication.getPrefs().getLong("total_byte_count_today", 0) > 0);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 holds the status text: the connected label followed by two spaces and a
        // down arrow.
        String status = shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(status, status.startsWith(host.app.getString(R.string.check_status_connected) + "  \u2193 "));
    }

    /** The package of the next LaunchWithVpnActivity started within millis, or null. */
    private static String prompted(long millis) throws Exception {
        // Polls every 100 ms of real time until the deadline; getNextStartedActivity removes each
        // intent it returns, so starts of other activities are dropped while polling.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100)) {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent().getClassName().equals(LaunchWithVpnActivity.class.getName())) {
                // The prompt names its app in the package_name extra.
                return started.getStringExtra("package_name");
            }
        }
        return null;
    }

    @Test
    public void theLaunchWatchOutlastsAnEmptyForegroundAndEndsWithItsService() throws Exception {
        // Apps not prompted before in this process: a prompt adds its app to the service's ignore list.
        String video = "com.example.video", chat = "com.example.chat";
        Constants.launchRecords.add(new LaunchRecord(video));
        Constants.launchRecords.add(new LaunchRecord(chat));
        // Launch prompts are allowed for this test.
        CheckP2pService.setLaunchBlocked(false);
        // No app in front yet, as with the screen off.
        ServiceController<CheckP2pService> first = Robolectric.buildService(CheckP2pService.class).create().startCommand(0, 1);
        // Four seconds with nothing in front; the watch must still be running afterwards to prompt
        // for video.
        Thread.sleep(4000);
        front(video);
        assertEquals(video, prompted(5000));

        // Destroyed and created again in the same process: only the new instance watches.
        first.destroy();
        front(chat);
        // No prompt for chat within four seconds shows the destroyed instance stopped watching.
        assertNull(prompted(4000));
        ServiceController<CheckP2pService> second = Robolectric.buildService(CheckP2pService.class).create().startCommand(0, 1);
        assertEquals(chat, prompted(5000));
        // Destroying the second instance leaves nothing watching before stop interrupts any stored
        // monitor thread.
        second.destroy();
    }

    @Test
    public void phoneStartConnectsWhenTheSettingIsOn() throws Exception {
        // The app ran once and found its servers; the user turned the setting on; the phone starts.
        launch();
        until(() -> new File(VpnApplication.getFilesPath(Constants.SERVER_LIST_FILE)).exists());
        // commit stores the setting before the boot broadcast below is sent.
        VpnApplication.getPrefs().edit().putBoolean("connect_when_mobile_starts", true).commit();
        // The receiver adds to this list while until reads it, and a CopyOnWriteArrayList can be
        // read while another thread adds.
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast with no status extra is recorded as 0.
                statuses.add(intent.getIntExtra("status", 0));
            }
        }, new IntentFilter("openvpn_broadcast_status"));
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Passes once some broadcast carried status 8, the VPN is connected and AuthorityActivity
        // is not on top.
        until(() -> statuses.contains(8) && VpnManager.isConnected() && !(host.top() instanceof AuthorityActivity));
    }

    @Test
    public void deniedConsentClosesTheStartScreen() {
        // setup creates, starts and resumes the activity, which asks for VPN consent with an
        // activity started for result.
        Activity screen = Robolectric.buildActivity(AuthorityActivity.class).setup().get();
        Intent consent = shadowOf(screen).getNextStartedActivityForResult().intent;
        // RESULT_CANCELED with no data is the user refusing consent.
        shadowOf(screen).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        // After the refusal no service was started.
        assertNull(shadowOf(screen.getApplication()).getNextStartedService());
    }

    @Test
    public void installsOfTheHouseAdAndOfANativeAdAppEarnTraffic() throws Exception {
        launch();
        VpnAdManager ads = VpnAdManager.getInstance(host.app);
        // Waits for a pending house ad and some traffic, so before is taken from a positive
        // balance.
        until(() -> ads.getPendingAd() != null && VpnApplication.getPrefs().getLong("remain_traffic", 0) > 0);
        long before = VpnApplication.getPrefs().getLong("remain_traffic", 0);
        installed(ads.getPendingAd().packageName);
        // One install of the pending ad's package adds 20 << 20 bytes, that is 20,971,520 bytes or
        // 20 MiB.
        until(() -> VpnApplication.getPrefs().getLong("remain_traffic", 0) == before + (20 << 20));

        // With no install callback and the receiver waiting for an install, the next install
        // stands for the clicked native ad app.
        AppInstallReceiver.setInstallCallback(null);
        AppInstallReceiver.setWaitingForInstall(true);
        installed("com.example.clicked");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 2 appears for this second reward.
        until(() -> shadowOf(notifications).getNotification(2) != null);
        // The two installs together add 40 << 20 = 41,943,040 bytes to the balance taken before
        // the first one.
        assertEquals(before + (40 << 20), VpnApplication.getPrefs().getLong("remain_traffic", 0));
    }

    @Test
    public void launchRecordsAskUntilNeverAndADayAfterRemindLater() {
        // Records built from the default apps make YouTube a launch event that needs the VPN,
        // while an unknown package is neither.
        Constants.launchRecords.addAll(LaunchRecord.fromApps(Constants.DEFAULT_APPS));
        assertTrue(LaunchRecord.isLaunchEvent(YOUTUBE));
        assertFalse(LaunchRecord.isLaunchEvent("com.example.other"));
        assertTrue(LaunchRecord.needsVpn(YOUTUBE));
        assertFalse(LaunchRecord.needsVpn("com.example.other"));

        LaunchRecord.setNeverAsk(YOUTUBE);
        LaunchRecord.setRemindLater(FACEBOOK);
        assertFalse(LaunchRecord.needsVpn(YOUTUBE));
        assertFalse(LaunchRecord.needsVpn(FACEBOOK));
        assertTrue(LaunchRecord.needsVpn(TWITTER));
        // The next run reads the answers back; a day later, remind-later asks again.
        Constants.launchRecords.clear();
        // load reads back the answers that setNeverAsk and setRemindLater saved in the record
        // file.
        Constants.launchRecords.addAll(LaunchRecord.load(Constants.launchRecordFile));
        // Moves each remindTime back 24 * 3600 * 1000 + 1 = 86,400,001 ms, one millisecond over a
        // day; the L on 1000 makes the product a long.
        for (LaunchRecord record : Constants.launchRecords) record.remindTime -= 24 * 3600 * 1000L + 1;
        // neverAsk still holds after a day, while the lapsed remind-later asks again.
        assertFalse(LaunchRecord.needsVpn(YOUTUBE));
        assertTrue(LaunchRecord.needsVpn(FACEBOOK));
    }

    @Test
    public void byteCountStartsAgainOnANewDay() throws Exception {
        // Today's count is 5000 and the last clear is exactly one day old.
        VpnApplication.getPrefs().edit().putLong("total_byte_count_today", 5000)
                .putLong("clear_bytecount_timestamp", System.currentTimeMillis() - 24 * 3600 * 1000L).commit();
        launch();
        // Launching on the new day resets the count to 0.
        assertEquals(0, VpnApplication.getPrefs().getLong("total_byte_count_today", -1));
        VpnApplication.getPrefs().edit().putLong("total_byte_count_today", 7000).commit();
        // A second MainActivity on the same day keeps 7000, so the count is cleared only once per
        // day.
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        assertEquals(7000, VpnApplication.getPrefs().getLong("total_byte_count_today", -1));
    }
}
