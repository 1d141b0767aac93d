/*
 * Decides per package whether to offer the VPN on launch: find searches Constants.launchRecords
 * linearly, needsVpn applies neverAsk and a one-day reminder delay, and the two setters change a
 * record and rewrite the whole collection to the file. Equality and hashing use only packageName.
 */
package com.velvovia.vpn.apps;

import com.velvovia.vpn.ui.FileUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An app that may be opened through the VPN. Records live in Constants.launchRecords and are
 * saved in Constants.launchRecordFile.
 */
public class LaunchRecord implements Serializable {
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long REMIND_DELAY = 24 * 60 * 60 * 1000L;

    public String packageName;
    public boolean neverAsk;
    public long remindTime;

    public LaunchRecord(String packageName) {
        this.packageName = packageName;
    }

    private static LaunchRecord find(String pkg) {
        for (LaunchRecord record : Constants.launchRecords) {
            if (record.packageName.equals(pkg)) return record;
        }
        return null;
    }

    public static boolean isLaunchEvent(String pkg) {
        return find(pkg) != null;
    }

    public static boolean needsVpn(String pkg) {
        LaunchRecord record = find(pkg);
        // remindTime starts at 0, so a new record asks at once; after setRemindLater it stays
        // quiet until more than a day has passed.
        return record != null && !record.neverAsk && System.currentTimeMillis() - record.remindTime > REMIND_DELAY;
    }

    public static void setNeverAsk(String pkg) {
        LaunchRecord record = find(pkg);
        // Unknown packages are ignored and nothing is written.
        if (record != null) {
            record.neverAsk = true;
            // The set is copied into an ArrayList because save takes one.
            save(new ArrayList<>(Constants.launchRecords), Constants.launchRecordFile);
        }
    }

    public static void setRemindLater(String pkg) {
        LaunchRecord record = find(pkg);
        if (record != null) {
            record.remindTime = System.currentTimeMillis();
            save(new ArrayList<>(Constants.launchRecords), Constants.launchRecordFile);
        }
    }

    /**
     * Only reads the file; Constants.launchRecords is left unchanged.
     */
    public static ArrayList<LaunchRecord> load(String file) {
        return FileUtils.loadList(file);
    }

    public static Collection<LaunchRecord> fromApps(List<AppInfo> apps) {
        ArrayList<LaunchRecord> records = new ArrayList<>();
        for (AppInfo app : apps) {
            records.add(new LaunchRecord(app.packageName));
        }
        return records;
    }

    /**
     * Records for the apps that have none yet.
     */
    public static Collection<LaunchRecord> newRecords(List<AppInfo> apps, ArrayList<LaunchRecord> records) {
        ArrayList<LaunchRecord> added = new ArrayList<>();
        for (LaunchRecord record : fromApps(apps)) {
            boolean known = false;
            for (LaunchRecord old : records) {
                // Old records for A and B with apps A and C give a record for C only; a new
                // package listed twice gets two records.
                known |= old.packageName.equals(record.packageName);
            }
            if (!known) added.add(record);
        }
        return added;
    }

    public static void save(ArrayList<LaunchRecord> records, String file) {
        FileUtils.saveList(records, file);
    }

    @Override
    public boolean equals(Object o) {
        // packageName must be non-null, since equals and hashCode both call methods on it.
        return o instanceof LaunchRecord && packageName.equals(((LaunchRecord) o).packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }
}
