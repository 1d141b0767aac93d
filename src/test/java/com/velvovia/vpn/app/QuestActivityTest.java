/*
 * Tests the quest screen's rewards against the base class's server: a share, a download quest sent
 * by the server, and an ad click. Each test activates an account first. Rewards are paid on return
 * through leaveAndReturn and are checked against the saved balance and the server's own remain
 * figure. rows() names each row so tests can compare and tap rows by name, and close destroys the
 * screen after each test that built one.
 */
package com.velvovia.vpn.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.vpn.VpnManager;

import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.apps.QuestItem;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuestActivityTest extends AppTestBase {
    /**
     * Set by start or by serverQuestsArriveAndAnInstallIsPaidOnce; close destroys it.
     */
    private ActivityController<QuestActivity> quests;
    private ListView list;

    @Before
    public void open() throws Exception {
        VpnManager.getInstance(app).activate(null);
        ShadowToast.reset();
    }

    @After
    public void close() {
        if (quests != null) quests.pause().stop().destroy();
    }

    private static long serverRemain() {
        // The start value of the remain that the server reports for the current session.
        return VpnManager.getInstance().queryRemain(GlobalState.session).start;
    }

    private void start() throws Exception {
        quests = Robolectric.buildActivity(QuestActivity.class).setup();
        list = quests.get().findViewById(R.id.listViewQuests);
        // Rows arrive asynchronously, so setup waits for the ad row before any test reads the
        // list.
        await(() -> rows().contains("ad"));
    }

    /** Built-in rows by key, the ad row as "ad", download quests by title. */
    private List<String> rows() {
        // Rows of type 1 read "ad". Other rows use their key, or their title when the key is null,
        // e.g. [rate, share, ad, Chatter].
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            QuestItem item = (QuestItem) list.getAdapter().getItem(i);
            rows.add(item.type == 1 ? "ad" : item.key != null ? item.key : item.title);
        }
        return rows;
    }

    private void tap(String row) {
        // The position comes from rows(), and no view is passed.
        list.performItemClick(null, rows().indexOf(row), 0);
    }

    private void leaveAndReturn() {
        // Runs the activity through pause, stop, restart, start and resume, as when the user
        // leaves for another app and comes back.
        quests.pause().stop().restart().start().resume();
    }

    private void awaitToast(int res, long n) throws Exception {
        // The text is the resource formatted with n, and the wait ends when the latest toast
        // matches it.
        String text = app.getString(res, n);
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareIsRewardedOnReturn() throws Exception {
        start();
        long before = serverRemain();
        assertEquals(asList("rate", "share", "ad"), rows());
        tap("share");
        // Sharing opens the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        leaveAndReturn();
        awaitToast(R.string.main_ad_bonus_bytes, 20);
        // Paid on return: the saved balance is the earlier server figure plus 20 MB, and the share
        // row stays.
        assertEquals(before + 20 * MB, remainTraffic());
        assertEquals(asList("rate", "share", "ad"), rows());
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The server's list: all = [Chatter, Tubely], US = [Tubely US (replaces Tubely), Picbook]. */
    @Test
    public void serverQuestsArriveAndAnInstallIsPaidOnce() throws Exception {
        Constants.baseUrl = Constants.configBaseUrl = api.base + "/";
        // Picbook is installed beforehand, so its quest is left out of the list.
        install("com.example.picbook");
        // The home screen's bonus layout starts the quest screen, and the quests are saved to a
        // file. The screen is built from that started intent once the file is non-empty.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.bonus_layout).performClick();
        File file = new File(VpnApplication.getFilesPath(Constants.KEY_QUESTS));
        await(() -> file.length() > 0);
        quests = Robolectric.buildActivity(QuestActivity.class, started(QuestActivity.class)).setup();
        list = quests.get().findViewById(R.id.listViewQuests);
        await(() -> rows().contains("ad"));
        assertEquals(asList("rate", "share", "ad", "Chatter", "Tubely US"), rows());
        long before = serverRemain();
        tap("Chatter");
        // Tapping a download quest opens that app's APK address on the server.
        assertEquals(api.base + "/apk/com.example.chatter.apk", shadowOf(app).getNextStartedActivity().getDataString());
        install("com.example.chatter");
        leaveAndReturn();
        awaitToast(R.string.main_ad_bonus_bytes, 30);
        assertEquals(before + 30 * MB, remainTraffic());
        // Installing Chatter and returning pays 30 MB and drops its row.
        assertEquals(asList("rate", "share", "ad", "Tubely US"), rows());
        ShadowToast.reset();
        // A second return must pay nothing: after 500 ms and an idle, no toast shows and the
        // server figure is unchanged.
        leaveAndReturn();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(before + 30 * MB, serverRemain());
    }

    @Test
    public void adClickIsRewardedOnceADay() throws Exception {
        start();
        for (int day = 0; day < 2; day++) {
            for (int click = 0; click < 2; click++) {
                // Clicks the ad row's view twice a day for two days. Only the first click of each
                // day is awaited for its toast, and the stamp is then moved back one DAY.
                list.getAdapter().getView(rows().indexOf("ad"), null, list).performClick();
                if (click == 0) awaitToast(R.string.main_ad_bonus_time, 1);
                ShadowToast.reset();
            }
            long stamp = VpnApplication.getPrefs().getLong("native_ad_click_time_stamp", 0);
            VpnApplication.getPrefs().edit().putLong("native_ad_click_time_stamp", stamp - DAY).commit();
        }
        // After a payment on each of the two days, the session's end value must lie above 7000 and
        // at most at 7200.
        long time = VpnManager.getInstance(app).queryRemain(GlobalState.session).end;
        assertTrue(String.valueOf(time), time > 7000 && time <= 7200);
    }
}
