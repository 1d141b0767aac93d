/*
 * Captures device, app and user attributes once, in the constructor, into a value object whose
 * getters only return those captured values, so a new instance is needed to see later changes. The
 * constructor reaches system services and app data through VpnApplication.getInstance(), so the
 * application's onCreate must have run first.
 */
package com.velvovia.vpn.ad.platform.vpn.model;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import co.mellevel.lib.device.GlobalState;

import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.ui.AppUtils;

import java.util.Locale;

public class VpnAdRequest {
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
    private String userId;
    private String country;
    private String osLang;
    private String devMacAddr;

    public VpnAdRequest() {
        TelephonyManager tm = getTelephonyManager();
        // imei and deviceId come from the same TelephonyManager.getDeviceId call, so they always
        // hold the same value.
        imei = tm.getDeviceId();
        deviceId = tm.getDeviceId();
        imsi = tm.getSubscriberId();
        osName = "Android";
        osVersion = Build.VERSION.RELEASE;
        versionName = AppUtils.getVersionName(VpnApplication.getInstance());
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        packageName = AppUtils.getAppPackageName();
        androidId = AppUtils.getAndroidId();
        versionCode = AppUtils.getVersionCode(VpnApplication.getInstance());
        // The channel is looked up by AppUtils.getMetaData under the key UMENG_CHANNEL.
        channel = AppUtils.getMetaData(VpnApplication.getInstance(), "UMENG_CHANNEL");
        // userId stays null when there is no session; otherwise it holds the session's
        // userId as text.
        if (GlobalState.session != null) {
            userId = String.valueOf(GlobalState.session.userId);
        }
        country = AppUtils.getCountryCode(VpnApplication.getInstance());
        // Only the language part of the default locale is kept, e.g. en for en_US, with no
        // country.
        osLang = Locale.getDefault().getLanguage();
        // Read from the current Wi-Fi connection info of the WifiManager system service.
        devMacAddr = ((WifiManager) VpnApplication.getInstance().getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo().getMacAddress();
    }

    /**
     * Each constructor call fetches the telephony service from the application context.
     */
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

    /**
     * Getter names differ from the fields: getOsVer returns osVersion, getDevManufacturer returns
     * manufacturer and getDevModel returns model.
     */
    public String getOsVer() {
        return osVersion;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDevManufacturer() {
        return manufacturer;
    }

    public String getAppPackageName() {
        return packageName;
    }

    public String getDevModel() {
        return model;
    }

    /**
     * getUuid returns the Android ID collected in the constructor, not a generated UUID.
     */
    public String getUuid() {
        return androidId;
    }

    public int getAppVerCode() {
        return versionCode;
    }

    public String getAppDistChannel() {
        return channel;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserCountry() {
        return country;
    }

    public String getOsLang() {
        return osLang;
    }

    public String getDevMacAddr() {
        return devMacAddr;
    }
}
