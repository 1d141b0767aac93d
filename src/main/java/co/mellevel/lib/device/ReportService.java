package co.mellevel.lib.device;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import co.mellevel.lib.probe.SecureHttpClient;

import org.json.JSONObject;

/**
 * Uploads the connection log kept by CrashReporter, then stops.
 */
public class ReportService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject report = CrashReporter.getReport();
                    if (report != null) {
                        SecureHttpClient.getInstance().postJson(ServerConfig.getCurrentUrl() + "/service/conn_log/", report);
                        CrashReporter.clear(report.getString("log"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }
}
