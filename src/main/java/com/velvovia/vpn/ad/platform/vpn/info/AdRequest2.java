package com.velvovia.vpn.ad.platform.vpn.info;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import co.mellevel.lib.device.GlobalState;

import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.ui.AppUtils;

/**
 * Snapshot of device and app details taken once, at construction; the getters only return the
 * stored values and nothing is refreshed later.
 */
public class AdRequest2 {
    private String imei;
    private String deviceId;
    private String imsi;
    private String osName;
    private String osVersion;
    private String versionName;
    private String manufacturer;
    private String model;
    private String packageName;
    private String androidId;
    private int versionCode;
    private String channel;
    private String advertisingId;
    private String country;

    public AdRequest2() {
        // Needs the READ_PHONE_STATE permission: getDeviceId and getSubscriberId throw
        // SecurityException without it, and this constructor does not catch it.
        TelephonyManager tm = getTelephonyManager();
        imei = tm.getDeviceId();
        // imei and deviceId both come from getDeviceId, so they always hold the same value.
        deviceId = tm.getDeviceId();
        imsi = tm.getSubscriberId();
        osName = "Android";
        osVersion = Build.VERSION.RELEASE;
        versionName = AppUtils.getVersionName(VpnApplication.getInstance());
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        packageName = AppUtils.getPackageName(VpnApplication.getInstance());
        androidId = AppUtils.getAndroidId();
        versionCode = AppUtils.getVersionCode(VpnApplication.getInstance());
        channel = AppUtils.getMetaData(VpnApplication.getInstance(), "UMENG_CHANNEL");
        // advertisingId stays null when there is no session; otherwise it holds the session's
        // userId as text.
        if (GlobalState.session != null) {
            advertisingId = String.valueOf(GlobalState.session.userId);
        }
        country = AppUtils.getCountry(VpnApplication.getInstance());
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) VpnApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getImei() {
        return imei;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getImsi() {
        return imsi;
    }

    public String getOsName() {
        return osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getModel() {
        return model;
    }

    public String getAndroidId() {
        return androidId;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getChannel() {
        return channel;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getCountry() {
        return country;
    }
}
