package com.velvovia.vpn.ad.platform.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.velvovia.vpn.ad.platform.vpn.model.AdAppInfo;
import com.velvovia.vpn.ad.platform.vpn.model.AdRequest2;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.ui.FileUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class VpnAdManagerTest {

    private static AdAppInfo ad(String server, String packageName, String endDate) {
        AdAppInfo ad = new AdAppInfo();
        ad.packageName = packageName;
        ad.endDate = endDate;
        ad.iconUrl = server + "/img/" + packageName + ".png";
        ad.imageUrl = server + "/img/" + packageName + "-pic.png";
        return ad;
    }

    private static void awaitReady(VpnAdManager manager, String packageName) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!(manager.getPendingAd() != null && packageName.equals(manager.getPendingAd().packageName)
                && manager.isReady()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(packageName, manager.getPendingAd().packageName);
        assertTrue(manager.isReady());
    }

    @Test
    public void picksAnAdNeitherExpiredNorInstalledAndShowsItOncePerDay() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ApiServer server = ApiServer.start(0, new JSONArray());
        try {
            Application app = RuntimeEnvironment.getApplication();
            VpnAdManager manager = VpnAdManager.getInstance(app);
            manager.loadAds(new AdRequest2());
            awaitReady(manager, "com.example.photoframe");

            PackageInfo installed = new PackageInfo();
            installed.packageName = "com.example.installed";
            shadowOf(app.getPackageManager()).installPackage(installed);
            ArrayList<AdAppInfo> cache = new ArrayList<>();
            cache.add(ad(server.base, "com.example.current", "2099-12-31"));
            cache.add(ad(server.base, "com.example.expired", "2015-12-31"));
            cache.add(ad(server.base, "com.example.installed", "2099-12-31"));
            FileUtils.saveList(cache, Constants.vpnAdsFileName);
            manager.loadAds(new AdRequest2());
            awaitReady(manager, "com.example.current");

            manager.markShown();
            assertFalse(manager.isReady());
        } finally {
            server.stop();
        }
    }
}
