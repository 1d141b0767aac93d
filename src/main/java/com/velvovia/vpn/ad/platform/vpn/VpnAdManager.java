/*
 * A process-wide singleton fetches the in-house ad list, picks one ad to show, preloads its images
 * and fires lifecycle events. loadAds runs AdLoadThread, which fetches from the server, stores a
 * non-empty result in Constants.vpnAds and selects an ad. It then posts to the handler, which
 * starts DownloadService and reports onLoaded. VpnAdActivity later reads getPendingAd and calls
 * markShown, notifyClicked and release. The listener is static, so one listener is shared by every
 * caller.
 */
package com.velvovia.vpn.ad.platform.vpn;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.background.ServerApi;
import com.velvovia.vpn.ad.platform.vpn.model.AdAppInfo;
import com.velvovia.vpn.ad.platform.vpn.model.VpnAdRequest;
import com.velvovia.vpn.ad.platform.vpn.model.DownloadInfo;
import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.FileUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class VpnAdManager {

    public static final String TAG = VpnAdManager.class.getSimpleName();

    private static VpnAdManager instance;
    private AdAppInfo adItem;
    private Handler handler;
    private Context context;
    private static VpnAdListener listener;
    private boolean loaded;

    /**
     * The handler uses the looper of the thread that calls getInstance first, and the context from
     * that first call is kept for the life of the process.
     */
    private VpnAdManager(Context context) {
        this.context = context;
        handler = new Handler();
    }

    public static VpnAdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VpnAdManager.class) {
                if (instance == null) {
                    instance = new VpnAdManager(context);
                }
            }
        }
        return instance;
    }

    public void setListener(VpnAdListener listener) {
        VpnAdManager.listener = listener;
    }

    public void loadAds(VpnAdRequest request) {
        new AdLoadThread(request).start();
    }

    /**
     * Every condition must hold. For example, a non-empty list, both images loaded, a last show
     * dated yesterday and a successful load give true. A show earlier today gives false.
     */
    public boolean isReady() {
        boolean hasAds = Constants.vpnAds != null && Constants.vpnAds.size() != 0;
        boolean imagesLoaded = adItem != null && adItem.iconLoaded && adItem.picLoaded;
        long lastShown = VpnApplication.getPrefs().getLong("vpn_ad_displayed", 0);
        boolean notShownToday = !AppUtils.isToday(lastShown);
        return hasAds && imagesLoaded && notShownToday && loaded;
    }

    public void showAd() {
        Intent intent = new Intent(context, VpnAdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A non-empty saved list replaces the list just fetched, keeping the download state
     * DownloadService saved. The fetched list is used only when nothing is saved.
     */
    private void selectAndPreload() {
        ArrayList<AdAppInfo> cache = FileUtils.loadList(Constants.vpnAdsFileName);
        if (cache.size() > 0) {
            Constants.vpnAds = cache;
        }

        // Every item's images are preloaded. Later matches overwrite earlier ones, so the last
        // item that is not expired and not installed becomes pending. With no match the previous
        // pending ad is kept.
        for (AdAppInfo adItem : Constants.vpnAds) {
            preloadImages(adItem);
            if (!adItem.isExpired() && !AppUtils.isAppInstalled(context, adItem.packageName)) {
                this.adItem = adItem;
            }
        }
    }

    /**
     * Each load gets its own listener bound to the item. The background image is loaded but never
     * counts toward readiness.
     */
    private void preloadImages(AdAppInfo adItem) {
        ImageLoader.getInstance().loadImage(adItem.iconUrl, new ImageLoadListener(adItem));
        ImageLoader.getInstance().loadImage(adItem.imageUrl, new ImageLoadListener(adItem));
        if (!TextUtils.isEmpty(adItem.backgroundUrl)) {
            ImageLoader.getInstance().loadImage(adItem.backgroundUrl, new ImageLoadListener(adItem));
        }
    }

    public void markShown() {
        // commit writes synchronously, so isReady sees today's mark at once.
        VpnApplication.getPrefs().edit().putLong("vpn_ad_displayed", System.currentTimeMillis()).commit();
        if (listener != null) {
            listener.onOpened();
        }
    }

    public void release() {
        // Keeps isReady false until the next successful load.
        loaded = false;
        if (listener != null) {
            listener.onClosed();
        }
    }

    /**
     * Failed loads leave the item's flags false, so that item never becomes ready.
     */
    private class ImageLoadListener implements ImageLoadingListener {

        private AdAppInfo adItem;

        public ImageLoadListener(AdAppInfo adItem) {
            this.adItem = adItem;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (adItem != null) {
                if (adItem.iconUrl.equals(imageUri)) {
                    adItem.iconLoaded = true;
                } else if (adItem.imageUrl.equals(imageUri)) {
                    adItem.picLoaded = true;
                }
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    }

    public AdAppInfo getPendingAd() {
        return adItem;
    }

    private class AdLoadThread extends Thread {

        private VpnAdRequest request;

        public AdLoadThread(VpnAdRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            ArrayList<AdAppInfo> list = ServerApi.fetchVpnAds(request);

            if (list != null && list.size() > 0) {
                // These fields are written on this background thread and read by isReady on other
                // threads.
                loaded = true;
                Constants.vpnAds = list;
                selectAndPreload();
                handler.post(loadedRunnable);

                MobclickAgent.onEvent(context, "stat_2_8_2_vpn_ad_load_result", "succeed");
            } else {
                loaded = false;
                handler.post(loadFailedRunnable);

                MobclickAgent.onEvent(context, "stat_2_8_2_vpn_ad_load_result", "failed");
            }
        }
    }

    public interface DownloadCallback {
        public void onSucceeded(DownloadInfo info);

        public void onProgress(DownloadInfo info);

        public void onError();
    }

    /**
     * Runs on the handler's thread. DownloadService itself downloads only on Wi-Fi. A failing
     * startService is caught and logged with the device's root status, and onLoaded still fires
     * afterwards.
     */
    private Runnable loadedRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                Intent intent = new Intent(context, DownloadService.class);
                context.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
                MobclickAgent.onEvent(context, "stat_2_8_6_is_system_root", AppUtils.isSystemRooted() + "");
            }

            if (listener != null) {
                listener.onLoaded();
            }
        }
    };

    private Runnable loadFailedRunnable = new Runnable() {

        @Override
        public void run() {
            if (listener != null) {
                listener.onLoadFailed();
            }
        }
    };

    public void notifyClicked() {
        if (listener != null) {
            listener.onClicked();
        }
    }
}
