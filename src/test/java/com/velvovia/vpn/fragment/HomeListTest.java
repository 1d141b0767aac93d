/*
 * Drives the home screen's list through AppHost, and calls some adapters and background threads
 * directly without the app. Helpers read the list's section types, the website check states and
 * the package order of section 1. They also tap grid tiles with a down and up touch and install
 * fake launcher apps in the shadow package manager. until advances the app in 500 ms steps, at
 * most 60 times, presses back when something covers the home screen, and then asserts the
 * condition. The tests cover the first-launch website check, tile taps before a connection, the
 * ordering of my apps, promo clicks and installs, icon reuse on recycled tiles, and where the
 * popular-app groups come from.
 */
package com.velvovia.vpn.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.mellevel.lib.vpn.VpnManager;

import com.sun.net.httpserver.HttpServer;
import com.velvovia.vpn.adapter.AppListAdapter;
import com.velvovia.vpn.adapter.ComListAdapter;
import com.velvovia.vpn.adapter.WebsiteAdapter;
import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.apps.AppGroup;
import com.velvovia.vpn.apps.AppInfo;
import com.velvovia.vpn.apps.AppSection;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.apps.LaunchRecord;
import com.velvovia.vpn.apps.ListItem;
import com.velvovia.vpn.background.ClickedAppThread;
import com.velvovia.vpn.background.PopAppsThread;
import com.velvovia.vpn.ui.FileUtils;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import shadow.ShadowLocalServerSocket;
import shadow.ShadowLocalSocket;
import shadow.ShadowVpnServiceBuilder;
import start.AppHost;
import stubserver.ApiServer;

/** The home list: websites check, my apps, popular apps and the taps on their tiles. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowVpnServiceBuilder.class})
public class HomeListTest {
    // The first three are well-known packages; the last three exist only through install() or
    // server data.
    static final String YOUTUBE = "com.google.android.youtube", TWITTER = "com.twitter.android",
            FACEBOOK = "com.facebook.katana", STREAMY = "com.example.streamy", CHATTER = "com.example.chatter", NOTES = "com.example.notes";
    AppHost host;
    // The home activity on top right after launch, against which until checks for covering
    // screens.
    Activity main;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    private void launch(boolean first) throws Exception {
        // A first launch also turns on connect-on-start; a later launch turns both flags off.
        VpnApplication.getPrefs().edit().putBoolean("is_first_launch", first).putBoolean("connect_when_vpn_starts", first).commit();
        host = AppHost.launch();
        main = host.top();
    }

    /** Runs the app until done, closing what opens over the home screen as a user would. */
    private void until(BooleanSupplier done) throws Exception {
        // At most 60 steps of 500 ms, which is 30 s of app time.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            host.run(500);
            if (host.top() != main) host.pressBack();
        }
        // The condition is checked once more, and the screen's texts become the failure message.
        assertTrue(host.texts(), done.getAsBoolean());
    }

    private void untilIdle() throws Exception {
        until(() -> host.texts().contains(main.getString(R.string.check_status_touch_to_connect)) && host.top() == main);
    }

    private ComListAdapter list() {
        // Header views make the ListView wrap its adapter in a HeaderViewListAdapter, so this
        // unwraps the ComListAdapter.
        return (ComListAdapter) ((HeaderViewListAdapter) ((ListView) main.findViewById(R.id.app_listview)).getAdapter()).getWrappedAdapter();
    }

    private String sectionTypes() {
        StringBuilder types = new StringBuilder();
        // Joins each section's type, e.g. "0123" for four sections or "4" for the website check
        // alone.
        for (int i = 0; i < list().getCount(); i++) types.append(((AppSection) list().getItem(i)).type);
        return types.toString();
    }

    private static String siteStates() {
        StringBuilder states = new StringBuilder();
        for (ListItem site : WebsiteAdapter.getWebsites()) states.append(site.checkState);
        return states.toString();
    }

    private void tapTile(String pkg) {
        GridView grid = (GridView) main.findViewById(R.id.my_app_grid);
        int i = 0;
        while (!Objects.equals(pkg, ((AppInfo) grid.getItemAtPosition(i)).packageName)) i++;
        // Uses the adapter position as the child index, so the grid must be unscrolled.
        View tile = grid.getChildAt(i).findViewById(R.id.app_icon_layout);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap.
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private List<String> myApps() {
        List<String> packages = new ArrayList<>();
        // Section 1 holds my apps.
        for (AppInfo app : list().getSection(1).apps) packages.add(app.packageName);
        return packages;
    }

    // A depth-first search that returns the first TextView whose text equals the given text, or
    // null.
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // A launcher activity named package + ".Main", with a MAIN/LAUNCHER filter, lets launcher
        // queries find the fake app.
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private static JSONObject read(String path) throws Exception {
        return new JSONObject(FileUtils.readString(path, "UTF-8"));
    }

    @Test
    public void tileTappedWhileDisconnectedOpensItsAppAfterTheConnection() throws Exception {
        install(YOUTUBE, "YouTube");
        launch(false);
        untilIdle();
        assertFalse(VpnManager.isConnected());
        tapTile(YOUTUBE);
        // host.outside collects intents that leave the app; the test waits for one aimed at
        // YouTube.
        until(() -> host.outside.stream().anyMatch(i -> YOUTUBE.equals(i.getPackage())));
        assertTrue(VpnManager.isConnected());
        host.stop();
        // Cleared so the @After method does not stop the host a second time.
        host = null;
        // stat.json is read after the host stops and must record one launch of YouTube.
        assertEquals(1, read(main.getCacheDir() + "/stat.json").getInt(YOUTUBE));
    }

    @Test
    public void firstLaunchChecksTheWebsitesThenShowsTheAppsOnceConnected() throws Exception {
        launch(true);
        // At first only the website-check section (type 4) is shown.
        assertEquals("4", sectionTypes());
        // All four sites reach state 2 while the list still shows only that section.
        until(() -> siteStates().equals("2222"));
        assertEquals("4", sectionTypes());
        // Once connected, the list switches to sections 0 to 3 and every site is in state 3.
        until(() -> VpnManager.isConnected() && sectionTypes().equals("0123"));
        assertEquals("3333", siteStates());
        assertFalse(VpnApplication.getPrefs().getBoolean("is_first_launch", true));
    }

    @Test
    public void laterLaunchListsMyAppsByLaunchCountsThenAddedAppsAndAPromoTapFollow() throws Exception {
        // Seeds one recorded launch of Twitter, so Twitter leads my apps.
        FileUtils.writeString(RuntimeEnvironment.getApplication().getCacheDir() + "/stat.json", "{\"" + TWITTER + "\":1}", "UTF-8");
        install(NOTES, "Notes");
        Constants.recommendedApps.clear();
        launch(false);
        until(() -> sectionTypes().equals("0123"));
        assertEquals(List.of(TWITTER, FACEBOOK, YOUTUBE), myApps().subList(0, 3));
        List<String> records = new ArrayList<>();
        for (LaunchRecord record : LaunchRecord.load(Constants.launchRecordFile)) records.add(record.packageName);
        // The launch-record file keeps the same order as the list.
        assertEquals(List.of(TWITTER, FACEBOOK, YOUTUBE), records);

        untilIdle();
        host.tap("connect_button");
        until(() -> VpnManager.isConnected() && Constants.recommendedApps.size() == 2);
        // The tile with no package opens the add-apps dialog.
        tapTile(null);
        host.run(1000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View row = find(dialog.getWindow().getDecorView(), "Notes");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView rows = (ListView) row.getParent();
        rows.performItemClick(row, rows.getPositionForView(row), 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(500);
        // After the dialog, the user apps come first, then the two recommended apps, then the null
        // add tile last.
        assertEquals(Arrays.asList(YOUTUBE, FACEBOOK, TWITTER, NOTES, STREAMY, CHATTER, null), myApps());
        AppInfo.loadApps(main, true);
        assertEquals(4, Constants.userApps.size());

        tapTile(STREAMY);
        // A promo tile opens the store link and sends one click report.
        until(() -> !host.api.clickReports.isEmpty() && host.outside.stream().anyMatch(i -> i.getDataString().equals("market://details?id=" + STREAMY)));
        assertEquals("[/report/click?pkg=" + STREAMY + "]", host.api.clickReports.toString());
        // The click is also stored in clicked_app.json, for the install check.
        assertTrue(read(VpnApplication.getFilesPath("clicked_app.json")).has(STREAMY));
    }

    @Test
    public void aReusedTileShowsItsOwnAppsIconAndUninstallBadge() throws Exception {
        Drawable youtubeIcon = new ColorDrawable(Color.RED);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(YOUTUBE, youtubeIcon);
        AppInfo installed = new AppInfo(), missing = new AppInfo();
        installed.packageName = YOUTUBE;
        missing.packageName = STREAMY;
        missing.iconUrl = "assets://ad/placeholder.png";
        // Position 0 is an installed app with a known icon; position 1 is an uninstalled app with
        // an asset icon URL.
        AppListAdapter tiles = new AppListAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(installed, missing), null);
        View tile = tiles.getView(0, null, null);
        ImageView icon = tile.findViewById(R.id.app_icon_imageview);
        // Reusing the same view for the missing app clears the old icon and shows the uninstall
        // badge.
        tiles.getView(1, tile, null);
        assertNull(icon.getDrawable());
        assertEquals(View.VISIBLE, tile.findViewById(R.id.icon_uninstall).getVisibility());
        // The tile goes back to YouTube before the load of Streamy's icon ends.
        tiles.getView(0, tile, null);
        // Gives the late Streamy load up to 2 s (100 × 20 ms) to replace the icon; the loop ends
        // early only if it does.
        for (int i = 0; i < 100 && icon.getDrawable() == youtubeIcon; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(youtubeIcon, icon.getDrawable());
    }

    @Test
    public void clickedPromoAppIsCountedOnceWhenFoundInstalled() throws Exception {
        String clicked = VpnApplication.getFilesPath("clicked_app.json"), installed = VpnApplication.getFilesPath("installed_app.json");
        long now = System.currentTimeMillis();
        // Streamy was clicked 60 s ago and Chatter just now.
        FileUtils.writeString(clicked, new JSONObject().put(STREAMY, now - 60000).put(CHATTER, now).toString(), "UTF-8");
        install(STREAMY, "Streamy");
        // run() executes the thread's work on the test thread, so its results are ready on the
        // next line.
        new ClickedAppThread().run();
        long delay = read(installed).getLong(STREAMY);
        // The recorded delay is at least the 60 s since the click.
        assertTrue(delay >= 60000);
        // Only Streamy is installed, so only its entry leaves the clicked list.
        assertEquals("[\"" + CHATTER + "\"]", read(clicked).names().toString());

        FileUtils.writeString(clicked, new JSONObject().put(STREAMY, now).toString(), "UTF-8");
        new ClickedAppThread().run();
        // A second install check leaves the first recorded delay unchanged and empties the clicked
        // list.
        assertEquals(delay, read(installed).getLong(STREAMY));
        assertEquals(0, read(clicked).length());
        // The install is reported to analytics once across both runs.
        assertEquals(1, ShadowLog.getLogsForTag("MobclickAgent").stream().filter(l -> l.msg.equals("stat_1_5_1_promo_app_install " + STREAMY)).count());
    }

    @Test
    public void popularAppsAreTheCountrysGroupsElseAllFromTheServerThenTheCacheThenTheAsset() throws Exception {
        ApiServer api = ApiServer.start(0, new JSONArray());
        // Points the config download at the stub server.
        Constants.configBaseUrl = api.base + "/";
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            // US gets one group, and France gets two.
            assertEquals("[Video]", popGroups());
            Locale.setDefault(Locale.FRANCE);
            assertEquals("[Social, Video]", popGroups());
            api.stop();
            // With the server stopped, the cached pop_apps.json gives the same groups.
            assertEquals("[Social, Video]", popGroups());
            new File(VpnApplication.getFilesPath("pop_apps.json")).delete();
            // Without the cache, the bundled asset gives the single Popular group.
            assertEquals("[Popular]", popGroups());
        } finally {
            Locale.setDefault(locale);
            api.stop();
        }
    }

    @Test
    public void popularAppsComeFromTheAssetEachTimeTheServerAnswersAnError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request gets a 404 with the 4-byte body "none".
            exchange.sendResponseHeaders(404, 4);
            exchange.getResponseBody().write("none".getBytes());
            exchange.close();
        });
        server.start();
        Constants.configBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // Each of three loads falls back to the asset.
            for (int i = 0; i < 3; i++) assertEquals("[Popular]", popGroups());
        } finally {
            server.stop(0);
        }
    }

    private static String popGroups() throws Exception {
        List<String> titles = new ArrayList<>();
        // A one-element array lets the callback set a flag the enclosing method reads.
        boolean[] loaded = {false};
        new PopAppsThread(new Handler(Looper.getMainLooper()), groups -> {
            for (AppGroup group : groups) titles.add(group.title);
            loaded[0] = true;
        }).start();
        // The callback runs through the main handler, so the looper is idled for up to 10 s (500 ×
        // 20 ms) until it has run.
        for (int i = 0; i < 500 && !loaded[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return titles.toString();
    }
}
