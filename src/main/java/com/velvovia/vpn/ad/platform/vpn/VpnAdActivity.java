/*
 * Full-screen interstitial for the manager's pending ad. onCreate chooses one of two layouts from
 * a remotely configured country list and records the ad as shown for today. It then fills the
 * views from the pending AdAppInfo and loads its images. The install button either launches the
 * installer for a fully downloaded APK or binds DownloadService to start downloading. It reports a
 * click either way and closes the screen. onDestroy unbinds and releases the manager, which fires
 * onClosed.
 */
package com.velvovia.vpn.ad.platform.vpn;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velvovia.vpn.app.BaseActivity;
import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.ad.platform.vpn.model.AdAppInfo;
import com.velvovia.vpn.ad.platform.vpn.model.DownloadInfo;
import com.velvovia.vpn.ui.AppUtils;
import com.umeng.analytics.MobclickAgent;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.io.File;

import org.json.JSONArray;

public class VpnAdActivity extends BaseActivity {
    private VpnAdManager adManager;
    private AdAppInfo adItem;
    private ImageLoader imageLoader;
    private boolean serviceBound;

    private Button closeButton;
    private TextView remainBytesView;
    private ImageView iconView;
    private ImageView picView;
    private ImageView backgroundView;
    private TextView appNameView;
    private TextView contentView;
    private Button installButton;

    /**
     * Images load without a target view, so the finished URI is matched against the ad's URLs to
     * pick the view.
     */
    private ImageLoadingListener imageListener = new ImageLoadingListener() {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (adItem.iconUrl.equals(imageUri)) {
                iconView.setImageBitmap(loadedImage);
            } else if (adItem.imageUrl.equals(imageUri)) {
                picView.setImageBitmap(loadedImage);
            } else if (!TextUtils.isEmpty(adItem.backgroundUrl) && adItem.backgroundUrl.equals(imageUri)) {
                // The background view may be absent from the chosen layout, in which case
                // findViewById returned null.
                if (backgroundView != null) {
                    backgroundView.setImageBitmap(loadedImage);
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
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.instanll_button) {
                DownloadInfo info = adItem.getDownloadInfo();
                // This is the same completeness test DownloadService uses: a file of 1000 of 1000
                // bytes installs directly, anything less starts a download.
                if (info != null && info.file != null && info.file.exists() && info.downloadedBytes > 0
                        && info.downloadedBytes == info.totalBytes) {
                    installApk(adItem.getDownloadInfo().file);
                } else {
                    Intent intent = new Intent(VpnAdActivity.this, DownloadService.class);
                    // The result is kept so that onDestroy unbinds only when binding succeeded.
                    serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }

                if (adItem != null) {
                    adManager.notifyClicked();
                }
            }
            // Both the close and install buttons end the screen.
            finish();
        }
    };

    /**
     * Has no behavior; it exists only as the handle for bindService and unbindService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The config value is expected to be a JSON array of country codes that selects the
        // alternate layout.
        String countryList = MobclickAgent.getConfigParams(this, "vpn_ad_country_V_2.8.4");
        if (isInCountryList(countryList)) {
            setContentView(R.layout.activity_vpn_ad_x);
        } else {
            setContentView(R.layout.activity_vpn_ad);
        }
        imageLoader = ImageLoader.getInstance();
        adManager = VpnAdManager.getInstance(this);
        // This runs before the pending-ad check, so the daily mark and onOpened happen even when
        // the screen closes at once.
        adManager.markShown();

        if (adManager != null && adManager.getPendingAd() != null) {
            adItem = adManager.getPendingAd();
            initViews();
            fillContent();
        } else {
            finish();
        }
    }

    /**
     * Case-insensitive match of the device country against the array. An empty country, an
     * unparsable string or no match gives false.
     */
    private boolean isInCountryList(String countryList) {
        String localeCode = AppUtils.getCountryCode(this);
        if (!TextUtils.isEmpty(localeCode)) {
            try {
                JSONArray json = new JSONArray(countryList);
                for (int i = 0; i < json.length(); ++i) {
                    if (localeCode.equalsIgnoreCase(json.optString(i))) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void initViews() {
        closeButton = (Button) findViewById(R.id.close_button);
        closeButton.setOnClickListener(clickListener);

        remainBytesView = (TextView) findViewById(R.id.remain_bytes_textview);

        iconView = (ImageView) findViewById(R.id.icon_imageview);
        picView = (ImageView) findViewById(R.id.pic_imageview);
        backgroundView = (ImageView) findViewById(R.id.background_imageview);
        appNameView = (TextView) findViewById(R.id.app_name_textview);
        contentView = (TextView) findViewById(R.id.content_textview);
        installButton = (Button) findViewById(R.id.instanll_button);
        installButton.setOnClickListener(clickListener);
    }

    private void fillContent() {
        // Defaults to 0 bytes when the preference was never written.
        long remainBytes = VpnApplication.getPrefs().getLong("remain_traffic", 0);
        remainBytesView.setText(buildHighlightedText(getString(R.string.remain_bytes) + AppUtils
                .formatBytes(remainBytes)));

        if (!TextUtils.isEmpty(adItem.title)) {
            appNameView.setText(adItem.title);
        }

        if (!TextUtils.isEmpty(adItem.description)) {
            contentView.setText(adItem.description);
        }

        if (!TextUtils.isEmpty(adItem.button1Text)) {
            installButton.setText(adItem.button1Text);
        }

        imageLoader.loadImage(adItem.iconUrl, imageListener);
        imageLoader.loadImage(adItem.imageUrl, imageListener);
        if (backgroundView != null && !TextUtils.isEmpty(adItem.backgroundUrl)) {
            imageLoader.loadImage(adItem.backgroundUrl, imageListener);
        }
    }

    /**
     * Colors red and sizes to 20dip everything after the first colon. For "Remaining:5 MB" the
     * colon sits at 9, so the span covers 10 to the end. With no colon, indexOf gives -1 and the
     * whole text is styled.
     */
    private SpannableString buildHighlightedText(String text) {
        int start = text.indexOf(":");
        SpannableString runText = new SpannableString(text);

        runText.setSpan(new ForegroundColorSpan(Color.RED), start + 1, text.length(), Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        runText.setSpan(new AbsoluteSizeSpan(20, true), start + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return runText;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from installApk; an OK result deletes the cached APK.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            adItem.getDownloadInfo().file.delete();
        }
    }

    private void installApk(File destfile) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(destfile), "application/vnd.android.package-archive");
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceBound) {
            unbindService(serviceConnection);
        }
        // adItem is set only when an ad was actually displayed, so release and its onClosed event
        // happen only then.
        if (adItem != null) {
            adManager.release();
        }
    }
}
