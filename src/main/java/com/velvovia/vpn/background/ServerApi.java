/*
 * Wraps the app's server calls. Most methods build a JSON body from the session in GlobalState
 * (uid, token, user_id), post it through SecureHttpClient to an ApiUrls endpoint, and map the
 * reply into a model object. Most catch failures and print them, so callers get null, or a partial
 * list from the parse helpers, instead of an exception; parseAppList and fetchText throw instead.
 * fetchOrders also writes the raw orders array to orders.json before parsing it. downloadApk
 * streams an ad's APK into a directory, keeping progress in the ad's DownloadInfo so a later call
 * can resume it.
 */
package com.velvovia.vpn.background;

import android.text.TextUtils;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.Span;
import co.mellevel.lib.probe.SecureHttpClient;
import com.velvovia.vending.billing.iab.util.IabPurchase;
import com.velvovia.vpn.ad.platform.vpn.VpnAdManager.DownloadCallback;
import com.velvovia.vpn.ad.platform.vpn.model.AdAppInfo;
import com.velvovia.vpn.ad.platform.vpn.model.VpnAdRequest;
import com.velvovia.vpn.ad.platform.vpn.model.DownloadInfo;
import com.velvovia.vpn.apps.ApkInfo;
import com.velvovia.vpn.apps.AppUsage;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.apps.PromoInfo;
import com.velvovia.vpn.apps.RecommendedApp;
import com.velvovia.vpn.apps.TimeWindow;
import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.background.ApiUrls.ApiEndpoint;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.FileUtils;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi {
    public static final String TAG = ServerApi.class.getSimpleName();

    public ServerApi() {
    }

    /**
     * Returns the raw reply object, left for parseAppList to map. user_id is sent only for a
     * positive id. Null comes back with no session or on any failure, including a reply that is
     * not a JSON object.
     */
    public static JSONObject fetchAppList() {
        JSONObject resObj = null;
        if (GlobalState.session == null) return resObj;
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("uid", GlobalState.session.uid);
            jsObj.put("token", GlobalState.session.token);
            if (GlobalState.session.userId > 0) {
                jsObj.put("user_id", GlobalState.session.userId);
            }
            String resStr = SecureHttpClient.getInstance().postJson(ApiUrls.buildUrl(ApiEndpoint.APP_LIST), jsObj);
            resObj = new JSONObject(resStr);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return resObj;
    }

    /**
     * Needs a signed-in user (userId above 0). On success it returns the remaining bytes and time
     * from the reply as a Span; otherwise null.
     */
    public static Span reportPurchase(IabPurchase purchase) {
        Span resSpan = null;
        if (GlobalState.session == null || GlobalState.session.userId <= 0) return resSpan;
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("uid", GlobalState.session.uid);
            jsObj.put("token", GlobalState.session.token);
            jsObj.put("user_id", GlobalState.session.userId);
            // Any product id not matched below is sent as service_type 2.
            if (purchase.getProductId().equals("vpn_day_30")) {
                jsObj.put("service_type", 30);
            } else if (purchase.getProductId().equals("vpn_day_180")) {
                jsObj.put("service_type", 180);
            } else if (purchase.getProductId().equals("vpn_sub_month")) {
                jsObj.put("service_type", 1);
            } else {
                jsObj.put("service_type", 2);
            }
            jsObj.put("itemType", purchase.getItemType());
            jsObj.put("orderId", purchase.getOrderId());
            jsObj.put("packageName", purchase.getPackageName());
            jsObj.put("productId", purchase.getProductId());
            jsObj.put("purchaseTime", purchase.getPurchaseTime());
            jsObj.put("purchaseState", purchase.getPurchaseState());
            jsObj.put("developerPayload", purchase.getDeveloperPayload());
            jsObj.put("purchaseToken", purchase.getPurchaseToken());
            jsObj.put("data_signature", purchase.getDataSignature());

            String resStr = SecureHttpClient.getInstance().postJson(ApiUrls.buildUrl(ApiEndpoint.BUY), jsObj);
            JSONObject resObj = new JSONObject(resStr);
            resSpan = new Span(resObj.getLong("remain_bytes"), resObj.getLong("remain_time"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return resSpan;
    }

    public static List<AppUsage> fetchOrders() {
        List<AppUsage> resList = null;
        if (GlobalState.session == null || GlobalState.session.userId <= 0) return resList;
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("uid", GlobalState.session.uid);
            jsObj.put("token", GlobalState.session.token);
            jsObj.put("user_id", GlobalState.session.userId);

            String resStr = SecureHttpClient.getInstance().postJson(ApiUrls.buildUrl(ApiEndpoint.ORDER_LIST), jsObj);
            JSONObject resObj = new JSONObject(resStr);

            JSONArray resArr = resObj.getJSONArray("orders");
            // The raw array is saved before parsing, so the file keeps the full server copy even
            // when parseOrders stops early.
            FileUtils.writeString(VpnApplication.getFilesPath("orders.json"), resArr.toString(), "UTF-8");
            resList = parseOrders(resArr);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return resList;
    }

    /**
     * Fields are read with getString and getLong, so a missing field ends the loop. The entries
     * read so far are then returned unsorted, because the sort comes after the loop. service_type
     * defaults to 0. Never returns null.
     */
    public static List<AppUsage> parseOrders(JSONArray jsArr) {
        List<AppUsage> resList = new ArrayList<>();
        try {
            for (int i = 0; i < jsArr.length(); i++) {
                JSONObject jsObj = jsArr.getJSONObject(i);
                AppUsage app = new AppUsage();
                app.orderId = jsObj.getString("orderid");
                app.packageName = jsObj.getString("packagename");
                app.productId = jsObj.getString("productid");
                app.purchaseTime = jsObj.getLong("purchasetime");
                app.bytes = jsObj.getLong("bytes");
                app.times = jsObj.getLong("times");
                app.serviceType = jsObj.optInt("service_type", 0);
                resList.add(app);
            }
            Collections.sort(resList);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return resList;
    }

    /**
     * Constants.recommendedApps is replaced only after every entry has parsed, so a bad entry
     * throws and leaves the previous list in place. link and report_url default to null, params to
     * an empty string, params_is_json to false and sort_rank to 0. Returns the new list's size.
     */
    public static int parseAppList(JSONObject jsObj) throws JSONException {
        JSONArray appsArr = jsObj.getJSONArray("apps");
        ArrayList<RecommendedApp> newList = new ArrayList<>();
        for (int i = 0; i < appsArr.length(); i++) {
            JSONObject obj = appsArr.getJSONObject(i);
            RecommendedApp info = new RecommendedApp();

            info.packageName = obj.getString("package_name");
            info.appName = obj.getString("app_name");
            info.iconUrl = obj.getString("icon");
            info.downloadUrl = obj.getString("url");
            info.link = obj.optString("link", null);
            info.reportUrl = obj.optString("report_url", null);
            info.params = obj.optString("params", "");
            info.paramsIsJson = obj.optBoolean("params_is_json");
            if (obj.has("sort_rank")) {
                info.sortRank = obj.getInt("sort_rank");
            } else {
                info.sortRank = 0;
            }

            newList.add(info);
        }

        Constants.recommendedApps = newList;
        return newList.size();
    }

    /**
     * Sends the session fields, action and package name, then copies extraParams over them, so an
     * extra key such as action replaces the value set above. The reply must carry remain_bytes,
     * remain_time, bonus_bytes and bonus_time, or null is returned.
     */
    public static TimeWindow reportBonus(String action, String packageName, Map<String, Object> extraParams) {
        TimeWindow resWindow = null;
        if (GlobalState.session == null) return resWindow;
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("uid", GlobalState.session.uid);
            jsObj.put("token", GlobalState.session.token);
            jsObj.put("user_id", GlobalState.session.userId);
            jsObj.put("action", action);
            jsObj.put("package_name", packageName);
            if (extraParams != null) {
                for (String key : extraParams.keySet()) {
                    jsObj.put(key, extraParams.get(key));
                }
            }
            String resStr = SecureHttpClient.getInstance().postJson(ApiUrls.buildUrl(ApiEndpoint.BONUS), jsObj);
            JSONObject resObj = new JSONObject(resStr);
            resWindow = new TimeWindow(resObj.getLong("remain_bytes"), resObj.getLong("remain_time"), resObj.getLong("bonus_bytes"), resObj.getLong("bonus_time"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return resWindow;
    }

    /**
     * Posts one entry per port, with the port's score sent as success. Wi-Fi state and country
     * code are looked up again for every port. The reply is not read, and only Exception, not
     * Error, is caught here.
     */
    public static void reportPingTest(List<Port> ports) {
        if (GlobalState.session == null) return;
        try {
            JSONObject jsObj = new JSONObject();
            JSONArray jsArr = new JSONArray();
            for (Port port : ports) {
                JSONObject obj = new JSONObject();
                obj.put("host", port.host);
                obj.put("proto", port.protocol);
                obj.put("port", port.port);
                obj.put("success", port.score);
                obj.put("avgSpeed", port.avgSpeed);
                obj.put("isWifi", AppUtils.isWifi(VpnApplication.getInstance()));
                obj.put("country", AppUtils.getCountryCode(VpnApplication.getInstance()));
                jsArr.put(obj);
            }
            jsObj.put("ping_test", jsArr);
            SecureHttpClient.getInstance().postJson(ApiUrls.buildUrl(ApiEndpoint.PING_TEST), jsObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works without a session: the credential fields are left out, and country, package and app
     * name are still sent.
     */
    public static void reportAppInfo(ApkInfo apkInfo) {
        try {
            JSONObject jsObj = new JSONObject();
            if (GlobalState.session != null) {
                jsObj.put("uid", GlobalState.session.uid);
                jsObj.put("token", GlobalState.session.token);
                jsObj.put("user_id", GlobalState.session.userId);
            }
            jsObj.put("country", AppUtils.getCountryCode(VpnApplication.getInstance()));
            jsObj.put("package", apkInfo.packageName);
            jsObj.put("app_name", apkInfo.name);
            SecureHttpClient.getInstance().postJson(ApiUrls.buildUrl(ApiEndpoint.APP_INFO), jsObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GETs host + file joined with no separator, so host must carry any trailing slash. Lines are
     * appended without their breaks; for example, a reply of the two lines "{" and "}" yields
     * "{}". JSON still parses, but line-based text loses its line structure. Throws on failure
     * instead of returning null.
     */
    public static String fetchText(String host, String file) throws Exception {
        HttpEntity entity = SecureHttpClient.getInstance().getEntity(host + file, null);
        InputStream in = entity.getContent();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuffer sb = new StringBuffer();
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                sb.append(line);
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    /**
     * Queries sign-in status on DAILY_SIGN with is_signin 1 and is_get_bytes 0. If the reply has
     * no response object, a PromoInfo with default fields is returned, not null; null means no
     * session or a failure.
     */
    public static PromoInfo signIn() {
        if (GlobalState.session == null) return null;

        PromoInfo promoInfo = null;
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("uid", GlobalState.session.uid);
            jsObj.put("token", GlobalState.session.token);
            jsObj.put("user_id", GlobalState.session.userId);
            jsObj.put("check_get_first_bytes", 0);
            jsObj.put("is_get_bytes", 0);
            jsObj.put("is_signin", 1);

            String res = SecureHttpClient.getInstance().postJson(ApiUrls.buildUrl(ApiEndpoint.DAILY_SIGN), jsObj);
            JSONObject resObj = new JSONObject(res);

            PromoInfo info = new PromoInfo();

            if (resObj.has("response")) {
                resObj = resObj.getJSONObject("response");
                info.signDays = resObj.getInt("signin_days");
                info.signedToday = resObj.getBoolean("already_got_bytes");
                info.trafficBytes = resObj.getLong("signin_bytes");
            }
            promoInfo = info;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return promoInfo;
    }

    /**
     * Same endpoint as signIn, but with is_get_bytes 1 and no is_signin. It passes the day count
     * from Constants.dailySignInfo when that is set.
     */
    public static PromoInfo claimSignInBonus() {
        if (GlobalState.session == null) return null;

        PromoInfo promoInfo = null;
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("uid", GlobalState.session.uid);
            jsObj.put("token", GlobalState.session.token);
            jsObj.put("user_id", GlobalState.session.userId);
            jsObj.put("check_get_first_bytes", 0);
            jsObj.put("is_get_bytes", 1);
            if (Constants.dailySignInfo != null) {
                jsObj.put("signin_days", Constants.dailySignInfo.signDays);
            }

            String res = SecureHttpClient.getInstance().postJson(ApiUrls.buildUrl(ApiEndpoint.DAILY_SIGN), jsObj);
            JSONObject resObj = new JSONObject(res);

            PromoInfo info = new PromoInfo();

            if (resObj.has("response")) {
                resObj = resObj.getJSONObject("response");
                info.signDays = resObj.getInt("signin_days");
                info.signedToday = resObj.getBoolean("already_got_bytes");
                info.trafficBytes = resObj.getLong("signin_bytes");
            }
            promoInfo = info;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return promoInfo;
    }

    /**
     * Needs no session; every identifier comes from requestData. parseVpnAds never returns null,
     * so null here means building or posting the request threw.
     */
    public static ArrayList<AdAppInfo> fetchVpnAds(VpnAdRequest requestData) {
        ArrayList<AdAppInfo> vpnAds = null;

        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("uuid", requestData.getUuid());
            jsObj.put("imei", requestData.getImei());
            jsObj.put("imsi", requestData.getImsi());
            jsObj.put("os_name", requestData.getOsName());
            jsObj.put("os_ver", requestData.getOsVer());
            jsObj.put("os_lang", requestData.getOsLang());
            jsObj.put("dev_manufacturer", requestData.getDevManufacturer());
            jsObj.put("dev_mac_addr", requestData.getDevMacAddr());
            jsObj.put("dev_model", requestData.getDevModel());
            jsObj.put("app_package_name", requestData.getAppPackageName());
            jsObj.put("app_ver_code", requestData.getAppVerCode());
            jsObj.put("app_dist_channel", requestData.getAppDistChannel());
            jsObj.put("user_id", requestData.getUserId());
            jsObj.put("user_country", requestData.getUserCountry());

            String responseStr = SecureHttpClient.getInstance().postJson(ApiUrls.buildUrl(ApiEndpoint.VPN_AD), jsObj);
            vpnAds = parseVpnAds(responseStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return vpnAds;
    }

    /**
     * Each optional field is set only when optString finds a non-empty value, so missing keys
     * leave the AdAppInfo defaults. id is required: an entry without it ends the loop, and the ads
     * parsed before it are returned. A reply that is not a JSON array gives an empty list.
     */
    public static ArrayList<AdAppInfo> parseVpnAds(String responseStr) {
        ArrayList<AdAppInfo> vpnAds = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(responseStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsObject = jsonArray.getJSONObject(i);
                AdAppInfo adAppInfo = new AdAppInfo();

                adAppInfo.id = jsObject.getInt("id");
                if (!TextUtils.isEmpty(jsObject.optString("icon"))) {
                    adAppInfo.iconUrl = jsObject.getString("icon");
                }

                if (!TextUtils.isEmpty(jsObject.optString("pic"))) {
                    adAppInfo.imageUrl = jsObject.getString("pic");
                }

                if (!TextUtils.isEmpty(jsObject.optString("download"))) {
                    adAppInfo.download = jsObject.getString("download");
                }

                if (!TextUtils.isEmpty(jsObject.optString("start_date")))
                    adAppInfo.startDate = jsObject.getString("start_date");

                if (!TextUtils.isEmpty(jsObject.optString("end_date")))
                    adAppInfo.endDate = jsObject.getString("end_date");

                if (!TextUtils.isEmpty(jsObject.optString("title")))
                    adAppInfo.title = jsObject.getString("title");

                if (!TextUtils.isEmpty(jsObject.optString("text")))
                    adAppInfo.description = jsObject.getString("text");

                if (!TextUtils.isEmpty(jsObject.optString("packname")))
                    adAppInfo.packageName = jsObject.optString("packname");

                if (!TextUtils.isEmpty(jsObject.optString("button1_text")))
                    adAppInfo.button1Text = jsObject.getString("button1_text");

                if (!TextUtils.isEmpty(jsObject.optString("button1_url")))
                    adAppInfo.button1Url = jsObject.getString("button1_url");

                if (!TextUtils.isEmpty(jsObject.optString("button2_text")))
                    adAppInfo.button2Text = jsObject.getString("button2_text");

                if (!TextUtils.isEmpty(jsObject.optString("button2_url")))
                    adAppInfo.button2Url = jsObject.getString("button2_url");

                if (!TextUtils.isEmpty(jsObject.optString("background")))
                    adAppInfo.backgroundUrl = jsObject.getString("background");

                vpnAds.add(adAppInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return vpnAds;
    }

    /**
     * Reuses the DownloadInfo already attached to the ad, which holds the file and the downloaded
     * and total byte counts. The callback gets onProgress per buffer, onSucceeded after the stream
     * ends, and onError on an exception inside the try. When the client returns no entity, neither
     * final callback fires. After a failure the DownloadInfo still comes back with the bytes
     * counted so far.
     */
    public static DownloadInfo downloadApk(AdAppInfo adAppInfo, String dir, DownloadCallback callback) {
        DownloadInfo downloadInfo = adAppInfo.getDownloadInfo();
        if (downloadInfo == null) {
            downloadInfo = new DownloadInfo();
        }

        File file = null;
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        // A name is derived from the URL only when none is stored, so a resumed download keeps its
        // earlier file name.
        if (TextUtils.isEmpty(downloadInfo.fileName))
            downloadInfo.fileName = FileUtils.urlToFileName(adAppInfo.download, true);

        // Already fully downloaded
        if (downloadInfo.file != null && downloadInfo.file.exists() &&
                downloadInfo.totalBytes > 0 && downloadInfo.downloadedBytes == downloadInfo.totalBytes)
            return downloadInfo;

        try {
            if (downloadInfo.file == null || !downloadInfo.file.exists()) {
                // dir is joined to the name with no separator, so dir must end with one. The name
                // check keeps the new file directly inside dir. A fresh file resets both counters
                // and is attached to the ad before any bytes arrive.
                if (!isPlainFileName(downloadInfo.fileName)) {
                    throw new IOException("Invalid file name: " + downloadInfo.fileName);
                }
                file = new File(dir + downloadInfo.fileName);
                file.createNewFile();
                downloadInfo.file = file;
                downloadInfo.downloadedBytes = 0;
                downloadInfo.totalBytes = 0;
                adAppInfo.setDownloadInfo(downloadInfo);
            } else {
                file = downloadInfo.file;
            }

            // Resume a partial download
            Map<String, String> headers = null;
            // Both counters are 0 for a fresh file, so no Range header is sent. Example: with 1000
            // of 5000 bytes saved, the header is bytes=1000-5000.
            if (downloadInfo.downloadedBytes < downloadInfo.totalBytes) {
                headers = new HashMap<>();
                headers.put("Range", "bytes=" + downloadInfo.downloadedBytes + "-" + downloadInfo.totalBytes);
                MobclickAgent.onEvent(VpnApplication.getInstance(), "stat_2_8_2_vpn_ad_apk_download_continuously");
            }

            HttpEntity entity = SecureHttpClient.getInstance().getEntity(adAppInfo.download, headers);

            if (entity != null) {
                long length = entity.getContentLength();
                // totalBytes only grows. On a fresh download, 0 becomes the content length. A
                // ranged reply's length covers only the rest, e.g. 4000 against a stored 5000, so
                // the stored total stays. An unknown length of -1 leaves it unchanged.
                if (downloadInfo.totalBytes < length) {
                    downloadInfo.totalBytes = length;
                }

                InputStream in = entity.getContent();
                // Append mode places resumed bytes after those already on disk, matching
                // downloadedBytes, which keeps counting from its saved value.
                FileOutputStream out = new FileOutputStream(file, true);

                final int BUFFER_SIZE = 1024 * 4;
                byte[] buffer = new byte[BUFFER_SIZE];
                int num = 0;
                try {
                    while ((num = in.read(buffer)) != -1) {
                        out.write(buffer, 0, num);
                        downloadInfo.downloadedBytes += num;
                        if (callback != null) {
                            callback.onProgress(downloadInfo);
                        }
                    }
                    out.flush();
                } finally {
                    out.close();
                    in.close();
                }

                if (callback != null) {
                    callback.onSucceeded(downloadInfo);
                }
            }
        } catch (Exception e) {
            if (e != null)
                e.printStackTrace();
            if (callback != null) {
                callback.onError();
            }
        }

        return downloadInfo;
    }

    /**
     * Accepts a single path segment only. Empty, ".", "..", any backslash and any '/' are
     * rejected; the slash case fails because File.getName keeps only the last part, e.g. "a/b.apk"
     * gives "b.apk".
     */
    private static boolean isPlainFileName(String name) {
        return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
                && name.indexOf('\\') < 0 && new File(name).getName().equals(name);
    }
}
