/*
 * Tests the house ad flow. VpnAdManager picks an ad from the stub API or from the cached list,
 * VpnAd loads and shows it, VpnAdActivity's install button starts the install, and DownloadService
 * fetches the APK and opens the installer on it. setUp starts the stub ApiServer, mounts external
 * storage and clears VpnAdManager instances, and tearDown stops the server. The helpers run in
 * order: load, then install, then assertInstallerOn.
 */
package com.velvovia.vpn.ad.platform.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.velvovia.vpn.ad.platform.vpn.model.AdAppInfo;
import com.velvovia.vpn.ad.platform.vpn.model.VpnAdRequest;
import com.velvovia.vpn.ad.platform.vpn.model.DownloadInfo;
import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.FileUtils;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import start.AppHost;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class VpnAdManagerTest {
    private static final String PACKAGE = "com.example.photoframe";
    /**
     * The application is shared by all helpers.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        server = ApiServer.start(0, new JSONArray());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.clearInstances(VpnAdManager.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Icon and image URLs point at the stub server's /img/ path for the package.
     */
    private static AdAppInfo ad(String server, String packageName, String endDate) {
        AdAppInfo ad = new AdAppInfo();
        ad.packageName = packageName;
        ad.endDate = endDate;
        ad.iconUrl = server + "/img/" + packageName + ".png";
        ad.imageUrl = server + "/img/" + packageName + "-pic.png";
        return ad;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms, idling the main looper, and fails with "timed out" after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void awaitReady(VpnAdManager manager, String packageName) throws InterruptedException {
        // Ready only when the pending ad is the expected package and isReady holds at the same
        // time.
        await(() -> manager.getPendingAd() != null && packageName.equals(manager.getPendingAd().packageName)
                && manager.isReady());
    }

    /** Loads the house ad as AdManager does and runs the download service that the load started. */
    private VpnAd load() throws Exception {
        VpnAd ad = new VpnAd(app);
        ad.load();
        awaitReady(VpnAdManager.getInstance(app), PACKAGE);
        // Loading starts DownloadService, but Robolectric only records the start, so the test runs
        // the service with that intent.
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return ad;
    }

    /** Shows the house ad and taps Install on it. */
    private VpnAdActivity install(VpnAd ad) {
        // 300L << 20 is 300 MiB of remaining traffic, which the screen must show after the
        // remain_bytes text.
        VpnApplication.getPrefs().edit().putLong("remain_traffic", 300L << 20).commit();
        assertTrue(ad.show());
        VpnAdActivity screen = Robolectric.buildActivity(VpnAdActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.remain_bytes) + AppUtils.formatBytes(300L << 20),
                ((TextView) screen.findViewById(R.id.remain_bytes_textview)).getText().toString());
        assertEquals("Photo Frame Maker", ((TextView) screen.findViewById(R.id.app_name_textview)).getText().toString());
        // The button id is spelled instanll_button in the resources.
        screen.findViewById(R.id.instanll_button).performClick();
        assertTrue(screen.isFinishing());
        return screen;
    }

    private static void assertInstallerOn(Intent installer, DownloadInfo info, byte[] apk) throws Exception {
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(info.file), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertArrayEquals(apk, Files.readAllBytes(info.file.toPath()));
    }

    @Test
    public void houseAdPreDownloadedOnWifiInstallsTheFile() throws Exception {
        // With Wi-Fi active, the download runs during load; the wait ends once downloadedBytes is
        // positive and equals totalBytes.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        VpnAd ad = load();
        AdAppInfo item = VpnAdManager.getInstance(app).getPendingAd();
        await(() -> item.getDownloadInfo() != null && item.getDownloadInfo().downloadedBytes > 0
                && item.getDownloadInfo().downloadedBytes == item.getDownloadInfo().totalBytes);
        // The same URL is fetched directly to get the expected file bytes.
        byte[] apk = new URL(item.download).openStream().readAllBytes();

        VpnAdActivity screen = install(ad);
        assertInstallerOn(shadowOf(screen).getNextStartedActivityForResult().intent, item.getDownloadInfo(), apk);
    }

    @Test
    public void installResumesAPartDownloadedOnMobileDataThenOpensTheInstaller() throws Exception {
        VpnAd ad = load();
        AdAppInfo item = VpnAdManager.getInstance(app).getPendingAd();
        // Without Wi-Fi no download starts at load, so no download info exists yet.
        assertNull(item.getDownloadInfo());
        // A download that broke off halfway.
        byte[] apk = new URL(item.download).openStream().readAllBytes();
        DownloadInfo info = new DownloadInfo();
        info.fileName = "part.apk";
        info.file = new File(FileUtils.cacheDir, info.fileName);
        info.file.getParentFile().mkdirs();
        // The file holds the first half of the APK and the info reports that half as downloaded.
        Files.write(info.file.toPath(), Arrays.copyOf(apk, apk.length / 2));
        info.downloadedBytes = apk.length / 2;
        info.totalBytes = apk.length;
        item.setDownloadInfo(info);

        install(ad);
        // Install binds to the download service once; the test then creates and binds the service
        // so the download resumes.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class)).create().bind();
        Intent[] installer = new Intent[1];
        await(() -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertInstallerOn(installer[0], info, apk);
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream()
                .anyMatch(log -> log.msg.equals("stat_2_8_2_vpn_ad_apk_download_continuously")));
        // Exactly one notification is posted.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void picksAnAdNeitherExpiredNorInstalledAndShowsItOncePerDay() throws Exception {
        VpnAdManager manager = VpnAdManager.getInstance(app);
        manager.loadAds(new VpnAdRequest());
        awaitReady(manager, PACKAGE);

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);
        ArrayList<AdAppInfo> cache = new ArrayList<>();
        cache.add(ad(server.base, "com.example.current", "2099-12-31"));
        cache.add(ad(server.base, "com.example.expired", "2015-12-31"));
        cache.add(ad(server.base, "com.example.installed", "2099-12-31"));
        // Of the cached ads, one ends in 2015 and one is for an installed package, so only
        // com.example.current qualifies.
        FileUtils.saveList(cache, Constants.vpnAdsFileName);
        manager.loadAds(new VpnAdRequest());
        awaitReady(manager, "com.example.current");

        // After markShown the same ad is no longer ready.
        manager.markShown();
        assertFalse(manager.isReady());
    }
}
