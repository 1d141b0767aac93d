/*
 * Holds one ad entry's display text, image and link URLs, schedule dates and image-load flags, and
 * says whether the current time falls inside its schedule. Both checks parse the dates as
 * yyyy-MM-dd with the device's default time zone, count the whole end day as valid, and return
 * false when endDate is empty or when a date fails to parse.
 */
package com.velvovia.vpn.ad.platform.vpn.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Serializable, so downloadInfo's type must be Serializable too for the whole object to serialize.
 */
public class AdAppInfo implements Serializable {
    public int id;
    public String packageName;
    public String channel;
    public String title;
    public String description;
    public String iconUrl;
    public String imageUrl;
    public String clickUrl;
    public int type;
    public String label;
    public String startDate;
    public String endDate;
    public boolean enabled;
    public String tag;
    public String placement;
    public boolean paused;
    public DownloadInfo downloadInfo;
    public String backgroundUrl;
    public String download;
    public String button1Text;
    public String button1Url;
    public String button2Text;
    public String button2Url;
    public boolean iconLoaded;
    public boolean picLoaded;

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    public void setDownloadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }

    // True when today lies outside the start/end date range (end date inclusive).
    public boolean isOutOfPeriod() {
        // The result stays false unless endDate is present and both dates parse. An unparsable or
        // null startDate throws into the catch and also gives false.
        boolean outOfPeriod = false;
        try {
            if (!TextUtils.isEmpty(endDate)) {
                Date nowDate = new Date();
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                long start = format.parse(startDate).getTime();
                // Adding 86,400,000 ms moves the cutoff from the midnight that starts endDate to
                // the next midnight, so any moment on the end day still counts as in period.
                long end = format.parse(endDate).getTime() + 24 * 60 * 60 * 1000L;
                outOfPeriod = nowDate.getTime() > end || nowDate.getTime() < start;
            }
        } catch (Exception e) {
        }
        return outOfPeriod;
    }

    /**
     * Uses the same end-of-day cutoff as isOutOfPeriod but ignores startDate, so an ad whose
     * period has not yet begun is not expired.
     */
    public boolean isExpired() {
        boolean expired = false;
        try {
            if (!TextUtils.isEmpty(endDate)) {
                Date nowDate = new Date();
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                long end = format.parse(endDate).getTime() + 24 * 60 * 60 * 1000L;
                expired = nowDate.getTime() > end;
            }
        } catch (Exception e) {
        }
        return expired;
    }
}
