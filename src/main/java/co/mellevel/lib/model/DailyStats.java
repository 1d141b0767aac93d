/*
 * Holds one day's data usage: a date parsed from a yyyyMMdd string and a map of named byte counts.
 * compareTo orders records by date, totalBytes sums the map's bytes, and isToday checks whether
 * the date falls on the current calendar day.
 */
package co.mellevel.lib.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DailyStats implements Comparable {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    public Date date;
    public Map<String, Usage> usage;

    @Override
    public int compareTo(Object another) {
        return compareDate((DailyStats) another);
    }

    public static class Usage {
        public String name;
        public long bytes;
    }

    /**
     * Throws ParseException when the text can't be parsed as yyyyMMdd; the usage map always starts
     * empty.
     */
    public DailyStats(String date) throws ParseException {
        this.date = DATE_FORMAT.parse(date);
        this.usage = new HashMap<String, Usage>();
    }

    public int compareDate(DailyStats another) {
        return date.compareTo(another.date);
    }

    public long totalBytes() {
        long result = 0;
        for (Usage item : usage.values()) {
            result += item.bytes;
        }

        return result;
    }

    public boolean isToday() {
        // Comparing the two formatted day strings ignores the time of day, using the default time
        // zone.
        return DATE_FORMAT.format(date).equals(DATE_FORMAT.format(new Date()));
    }
}
