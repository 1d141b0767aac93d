package com.velvovia.vpn.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.vpn.VpnManager;

import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.apps.QuestItem;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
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
        return VpnManager.getInstance().queryRemain(GlobalState.session).start;
    }

    private void start() throws Exception {
        quests = Robolectric.buildActivity(QuestActivity.class).setup();
        list = quests.get().findViewById(R.id.listViewQuests);
        await(() -> rows().contains("ad"));
    }

    /** Built-in rows by key, the ad row as "ad", download quests by title. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            QuestItem item = (QuestItem) list.getAdapter().getItem(i);
            rows.add(item.type == 1 ? "ad" : item.key != null ? item.key : item.title);
        }
        return rows;
    }

    private void tap(String row) {
        list.performItemClick(null, rows().indexOf(row), 0);
    }

    private void leaveAndReturn() {
        quests.pause().stop().restart().start().resume();
    }

    private void awaitToast(int res, long n) throws Exception {
        String text = app.getString(res, n);
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareIsRewardedOnReturn() throws Exception {
        start();
        long before = serverRemain();
        assertEquals(asList("rate", "share", "ad"), rows());
        tap("share");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        leaveAndReturn();
        awaitToast(R.string.main_ad_bonus_bytes, 50);
        assertEquals(before + 50 * MB, remainTraffic());
        assertEquals(asList("rate", "share", "ad"), rows());
    }

    private static JSONObject quest(String pkg, String title, int amount) throws Exception {
        return new JSONObject().put("app", pkg).put("title", title).put("amount", amount)
                .put("url", "http://quests.example/" + title);
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void questListTakesCountryRowsAndLeavesOutInstalledApps() throws Exception {
        VpnApplication.getPrefs().edit().putString(Constants.KEY_QUESTS, new JSONObject()
                .put("all", new JSONArray().put(quest("q.a", "A", 5)).put(quest("q.b", "B", 5)))
                .put("US", new JSONArray().put(quest("q.b", "B-us", 8)).put(quest("q.c", "C", 30)))
                .put("DE", new JSONArray().put(quest("q.d", "D", 9))).toString()).commit();
        install("q.a");
        start();
        assertEquals(asList("rate", "share", "ad", "B-us", "C"), rows());
        long before = serverRemain();
        tap("C");
        assertEquals("http://quests.example/C", shadowOf(app).getNextStartedActivity().getDataString());
        install("q.c");
        leaveAndReturn();
        awaitToast(R.string.main_ad_bonus_bytes, 30);
        assertEquals(before + 30 * MB, remainTraffic());
        assertEquals(asList("rate", "share", "ad", "B-us"), rows());
    }

    @Test
    public void adClickIsRewardedOnceADay() throws Exception {
        start();
        for (int day = 0; day < 2; day++) {
            for (int click = 0; click < 2; click++) {
                list.getAdapter().getView(rows().indexOf("ad"), null, list).performClick();
                if (click == 0) awaitToast(R.string.main_ad_bonus_time, 1);
                ShadowToast.reset();
            }
            long stamp = VpnApplication.getPrefs().getLong("native_ad_click_time_stamp", 0);
            VpnApplication.getPrefs().edit().putLong("native_ad_click_time_stamp", stamp - DAY).commit();
        }
        long time = VpnManager.getInstance(app).queryRemain(GlobalState.session).end;
        assertTrue(String.valueOf(time), time > 7000 && time <= 7200);
    }
}
