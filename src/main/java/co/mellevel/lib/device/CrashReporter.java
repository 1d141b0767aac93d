package co.mellevel.lib.device;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last connection log handed over by the VPN service until ReportService uploads it.
 */
public class CrashReporter {
    private static String sessionLog;
    private static String host;
    private static int port;

    public static synchronized void log(String sessionLog, String host, int port) {
        CrashReporter.sessionLog = sessionLog;
        CrashReporter.host = host;
        CrashReporter.port = port;
    }

    static synchronized JSONObject getReport() throws JSONException {
        if (sessionLog == null) return null;
        return new JSONObject().put("host", host).put("port", port).put("log", sessionLog);
    }

    static synchronized void clear(String sentLog) {
        if (sentLog.equals(sessionLog)) sessionLog = null;
    }
}
