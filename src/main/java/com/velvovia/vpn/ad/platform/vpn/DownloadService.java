/*
 * Downloads the APKs of the promoted apps in Constants.vpnAds into the cache directory and offers
 * to install a finished file. A start request begins downloading only on Wi-Fi, while a bind from
 * the ad screen shows a toast and a notification and starts at once. One worker thread walks the
 * list and calls ServerApi.downloadApk with a callback that posts messages to the handler. The
 * handler does the notification, installer and stop work there. The thread reference is static, so
 * the isAlive check also covers threads started by earlier service instances.
 */
package com.velvovia.vpn.ad.platform.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.background.ServerApi;
import com.velvovia.vpn.ad.platform.vpn.model.AdAppInfo;
import com.velvovia.vpn.ad.platform.vpn.model.DownloadInfo;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.FileUtils;
import com.velvovia.vpn.ui.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.io.File;

public class DownloadService extends Service {

    public static final String TAG = DownloadService.class.getSimpleName();

    private DownloadInfo downloadInfo;
    /**
     * Message codes are 1 for success carrying a DownloadInfo and -1 for an error. The progress
     * code 0 falls to the default branch and is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    downloadInfo = (DownloadInfo) msg.obj;
                    // The notification exists only if onBind built it, so only user-requested
                    // downloads get a notification and an installer launch. Downloads started in
                    // the background on Wi-Fi just save the list and stop.
                    if (notificationManager != null && notification != null) {
                        // Built again now that the file is known, so a tap opens the installer.
                        notification = null;
                        buildNotification();
                        notificationManager.notify(2, notification);
                        startActivity(buildInstallIntent(downloadInfo.file));
                    }
                    // Runs on the first success or error, whether or not the worker thread still
                    // has items left.
                    cleanupAndStop();
                    break;
                case -1:
                    cleanupAndStop();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service context and
     * not from an activity.
     */
    private Intent buildInstallIntent(File destfile) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(destfile), "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * Persists the in-memory ad list, with whatever download state its items now hold, to the file
     * that VpnAdManager.selectAndPreload reads back on the next load.
     */
    private void cleanupAndStop() {
        FileUtils.saveList(Constants.vpnAds, Constants.vpnAdsFileName);
        stopSelf();
    }

    private static DownloadThread downloadThread;
    private NotificationManager notificationManager;
    private Notification notification;

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AppUtils.isWifi(DownloadService.this)) {
            startDownloadThread();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a null binder; the binding only keeps the service running while the ad screen
        // holds it.
        ToastUtils.show(this, R.string.downloading_toast_text);
        buildNotification();
        startDownloadThread();
        return null;
    }

    private void buildNotification() {
        if (notification == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.ic_small_icon);
            builder.setContentTitle(getString(R.string.downloading_content_title));
            builder.setContentText(getString(R.string.downloading_content_text));
            builder.setTicker(getString(R.string.downloading_ticker_text));
            builder.setAutoCancel(true);
            // On the first build the file is not yet known, so the notification has no tap action;
            // the success handler builds it again once it is.
            if (downloadInfo != null && downloadInfo.file != null) {
                builder.setContentIntent(PendingIntent.getActivity(DownloadService.this, 0, buildInstallIntent(downloadInfo.file), 0));
            }
            notification = builder.getNotification();
        }
    }

    private void startDownloadThread() {
        // An empty or null ad list means nothing is downloaded.
        if (Constants.vpnAds == null || Constants.vpnAds.size() == 0) {
            return;
        }

        // Without mounted external storage the request is silently dropped.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (downloadThread == null) {
                downloadThread = new DownloadThread();
            }

            // A Thread can be started only once, so a finished thread is replaced; the object
            // allocated above exists only so isAlive can be called on it.
            if (!downloadThread.isAlive()) {
                downloadThread = new DownloadThread();
                downloadThread.start();

                MobclickAgent.onEvent(DownloadService.this, "stat_2_8_2_vpn_ad_apk_download", AppUtils
                        .isWifi(DownloadService.this) + "");
            }
        }
    }

    private class DownloadThread extends Thread {

        // Downloads APKs not yet fully cached; drops cached APKs of apps already installed.
        @Override
        public void run() {
            DownloadInfo info = null;
            for (AdAppInfo item : Constants.vpnAds) {
                if (!item.isOutOfPeriod()) {
                    if (!AppUtils.isAppInstalled(DownloadService.this, item.packageName)) {
                        info = item.getDownloadInfo();
                        // Downloads again unless the file exists and is complete, e.g. 1000 of
                        // 1000 bytes is skipped, while 500 of 1000 bytes or 0 bytes triggers a
                        // download.
                        if (info == null || !info.file.exists() || info.downloadedBytes <= 0 || info
                                .downloadedBytes != info.totalBytes) {
                            ServerApi.downloadApk(item, FileUtils.cacheDir, callback);
                        }
                    } else {
                        // Once the app is installed, its cached APK is deleted and its byte count
                        // reset.
                        if (item.downloadInfo != null && item.downloadInfo.file != null && item.downloadInfo.file
                                .exists()) {
                            item.downloadInfo.downloadedBytes = 0;
                            item.downloadInfo.file.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Callbacks may arrive off the main thread, so each one only posts a message and leaves the
     * work to the handler.
     */
    private VpnAdManager.DownloadCallback callback = new VpnAdManager.DownloadCallback() {

        @Override
        public void onProgress(DownloadInfo info) {
            Message msg = handler.obtainMessage();
            msg.what = 0;
            msg.obj = info;
            handler.sendMessage(msg);
        }

        @Override
        public void onError() {
            Message msg = handler.obtainMessage();
            msg.what = -1;
            handler.sendMessage(msg);

            MobclickAgent.onEvent(DownloadService.this, "stat_2_8_2_vpn_ad_apk_download_result", "error");
        }

        @Override
        public void onSucceeded(DownloadInfo info) {
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.obj = info;
            handler.sendMessage(msg);

            MobclickAgent.onEvent(DownloadService.this, "stat_2_8_2_vpn_ad_apk_download_result", "succeed");
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
