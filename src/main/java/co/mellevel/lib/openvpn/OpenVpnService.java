/*
 * Runs a VPN session as an Android VpnService and keeps a static reference to the live instance,
 * so that static helpers can query and control it from anywhere in the app. A start command
 * creates a management thread with a VpnService.Builder. That thread reports status codes back,
 * and status 4 makes the service start a client thread. Every status and error is rebroadcast as
 * an intent. A client stop or error, status 0, a system revocation, or a network loss outlasting
 * the configured delay all end in onRevoke, which releases both threads, posts any stopped
 * notification, unregisters the network receiver and stops the service.
 */
package co.mellevel.lib.openvpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Locale;

public class OpenVpnService extends VpnService {

    /**
     * onBind hands out the local binder only for intents carrying this action.
     */
    public static final String ACTION_BIND_SERVICE = "openvpn_bind_service";
    public static final String BROADCAST_SERVICE_TRAFFIC = "openvpn_broadcast_traffic";
    public static final String BROADCAST_SERVICE_STATUS = "openvpn_broadcast_status";
    public static final String TAG = "openvpn";
    public static final String CLIENT_CONFIG_FILE = "client.conf";
    /**
     * The same ID posts the stopped notification in releaseResources and cancels it in
     * removeStoppedNotification.
     */
    public static final int SERVICE_STOPPED_NOTIFICATION_ID = 10000;

    /**
     * Lets clients in the same process reach the running service object directly.
     */
    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    /**
     * Set in onCreate and cleared in onDestroy; static helpers treat null as "service not
     * running".
     */
    private static OpenVpnService instance;
    private static boolean debug = false;
    private static PendingIntent configIntent;
    /**
     * Default is 300000 ms, or 5 minutes; zero or a negative value disables the delayed stop on
     * network loss.
     */
    private static long stopDelayMillis = 5 * 60 * 1000;
    private static boolean connected = false;

    private OpenVpnClientThread clientThread;
    private OpenVpnManagementThread managementThread;
    private LocalBinder binder;
    /**
     * Posted at most once when resources are released, then cleared.
     */
    private Notification stoppedNotification;
    private Handler handler;
    private NetworkChangedReceiver networkReceiver;

    private OpenVpnManagementThread.ManagementListener managementListener = new OpenVpnManagementThread.ManagementListener() {
        @Override
        public void onStatus(int newStatus) {
            if(debug) {
                Log.i(TAG, "Current status:" + newStatus);
            }
            // The null check means a repeated status 4 never starts a second client thread.
            if(newStatus == 4){
                if(clientThread == null) {
                    clientThread = new OpenVpnClientThread(OpenVpnService.this);
                    clientThread.setClientListener(clientListener);
                    clientThread.start();
                }
            } else if(newStatus == 0){
                // The service is torn down here, but the status broadcast below is still sent.
                onRevoke();
            }
            // Only status 8 counts as connected; every other code, including 4, clears the flag.
            connected =  newStatus == 8;
            Intent intent = new Intent(BROADCAST_SERVICE_STATUS);
            intent.putExtra("status", newStatus);
            sendBroadcast(intent);
        }

        @Override
        public void onError(int oldStatus, String reason) {
            Log.w(TAG, oldStatus + " error:" + reason);
            // Every error ends the session, so listeners get -1 rather than the old status again.
            Intent intent = new Intent(BROADCAST_SERVICE_STATUS);
            intent.putExtra("status", -1);
            intent.putExtra("error", reason);
            sendBroadcast(intent);
        }
    };

    private OpenVpnClientThread.ClientListener clientListener = new OpenVpnClientThread.ClientListener() {
        @Override
        public void onStart() {
            if(debug) {
                Log.i(TAG, "Client thread started");
            }
        }

        @Override
        public void onStop() {
            if(debug) {
                Log.i(TAG, "Client thread stopped");
            }
            // Removing first cancels any pending delayed stop from the network receiver, so
            // onRevoke runs once, on the handler's thread rather than the client thread.
            handler.removeCallbacks(revokeRunnable);
            handler.post(revokeRunnable);
        }

        @Override
        public void onError(String reason) {
            Log.w(TAG, "Client thread error:" + reason);
            handler.removeCallbacks(revokeRunnable);
            handler.post(revokeRunnable);
        }
    };

    /**
     * A single shared runnable lets removeCallbacks cancel stops queued by both the client
     * callbacks and the network receiver.
     */
    private Runnable revokeRunnable = new Runnable() {
        @Override
        public void run() {
            onRevoke();
        }
    };

    private static synchronized void setInstance(OpenVpnService instance) {
        OpenVpnService.instance = instance;
    }

    public static OpenVpnService getInstance() {
        return instance;
    }

    public static synchronized boolean isRunning() {
        return instance != null;
    }

    public static synchronized boolean isConnected() {
        return instance != null && connected;
    }

    /**
     * Returns 0 when there is no service or no management thread yet.
     */
    public static int getVpnStatus() {
        return instance != null && instance.managementThread != null ?
                instance.managementThread.getStatus() : 0;
    }

    /**
     * Excludes the socket from VPN routing; returns false when no service is running or protect
     * throws.
     */
    public static synchronized boolean protectSocket(int socket) {
        try {
            if(instance != null) {
                return instance.protect(socket);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The start intent has no action, because setAction runs only after startService. Bind flag 0
     * omits BIND_AUTO_CREATE, so binding alone does not create the service.
     */
    public static void bindVpnService(Context context, ServiceConnection serviceConnection, boolean start) {
        Intent intent = new Intent(context, OpenVpnService.class);
        if(start) {
            context.startService(intent);
        }
        if(serviceConnection != null) {
            intent.setAction(ACTION_BIND_SERVICE);
            context.bindService(intent, serviceConnection, 0);
        }
    }

    public static synchronized void stopVpnService() {
        if(instance != null) {
            instance.onRevoke();
        }
    }

    public static synchronized void enableDebug(boolean enable) {
        debug = enable;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static synchronized void setConfigIntent(PendingIntent pendingIntent) {
        configIntent = pendingIntent;
    }

    /**
     * Only reaches a running instance; a call made before onCreate is dropped.
     */
    public static synchronized void setStoppedNotification(Notification notification) {
        if(instance != null) {
            instance.stoppedNotification = notification;
        }
    }

    public static synchronized void cancelStoppedNotification() {
        if(instance != null) {
            instance.stoppedNotification = null;
        }
    }

    public static void removeStoppedNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(SERVICE_STOPPED_NOTIFICATION_ID);
    }

    /**
     * For example, 60 seconds becomes 60000 ms, and 0 turns off the delayed stop.
     */
    public static synchronized void setStopTimeAfterNetworkLost(int seconds) {
        stopDelayMillis = seconds * 1000;
    }

    /**
     * A null value is ignored, and the previous account stays in place.
     */
    public static synchronized void setVpnAccount(String account) {
        if(account != null) {
            OpenVpnManagementThread.vpnAccount = account;
        }
    }

    public static synchronized void setVpnPassword(String password) {
        if(password != null) {
            OpenVpnManagementThread.vpnPassword = password;
        }
    }

    public static synchronized void setVpnSessionName(String session) {
        if(session != null) {
            OpenVpnManagementThread.vpnSessionName = session;
        }
    }

    public static synchronized void setVpnForwardTcpPort(int port) {
        OpenVpnManagementThread.vpnForwardTcpPort = port;
    }

    public static void clearConnectLog(String host, int port, boolean successful) {
        OpenVpnManagementThread.clearLog(host, port, successful);
    }

    /**
     * Returns false when there is no service or no management thread.
     */
    public static boolean wouldReconnected() {
        if(instance != null && instance.managementThread != null) {
            return instance.managementThread.wouldReconnect();
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setInstance(this);
        binder = new LocalBinder();
        handler = new Handler();
        networkReceiver = new NetworkChangedReceiver();
        // Registered here and unregistered in releaseResources.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if(action != null && action.equals(ACTION_BIND_SERVICE)) {
            return binder;
        }
        // Any other bind, such as the system's own VPN binding, gets VpnService's default binder.
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseResources nulls the notification and the receiver, so after an earlier onRevoke
        // the notification and the unregistration are not repeated.
        releaseResources();
        setInstance(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands reuse the existing thread. configIntent is read only here, so
        // changing it later does not affect a running session.
        if(managementThread == null){
            Builder builder = new Builder();
            if(configIntent != null) {
                builder.setConfigureIntent(configIntent);
            }
            managementThread = new OpenVpnManagementThread(this, builder, managementListener);
            managementThread.start();
        }

        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public boolean protect(int socket) {             //We call protect of VPNService
        if(isDebug()) {
            Log.i(TAG, "Protecting fd out of VPN:" + socket);
        }
        return super.protect(socket);
    }

    /**
     * The client is stopped before the management connection is dropped, and the stopped
     * notification is posted only after both.
     */
    synchronized private void releaseResources() {
        if (clientThread != null) {
            clientThread.stopClient();
        }

        if (managementThread != null) {
            managementThread.disconnect();
        }

        if(stoppedNotification != null) {
            try {
                NotificationManager mNotificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(SERVICE_STOPPED_NOTIFICATION_ID, stoppedNotification);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            stoppedNotification = null;
        }

        if(networkReceiver != null) {
            try {
                unregisterReceiver(networkReceiver);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            networkReceiver = null;
        }
    }

    @Override
    public void onRevoke() {
        releaseResources();
        stopSelf();
    }

    /**
     * Returns false when ConnectivityManager is unavailable, but true when the check throws, so a
     * failed query never schedules a stop.
     */
    private static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            if (mgr == null) {
                return false;
            }
            NetworkInfo activeNetwork = mgr.getActiveNetworkInfo();
            return (activeNetwork != null) && activeNetwork.isConnected();
        } catch (Throwable e) {
            if(debug) Log.w(TAG, "Check network exception:" + e.getMessage());
        }
        return true;
    }

    private class NetworkChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Getting connectivity back cancels any pending delayed stop.
            if(isNetworkConnected(context)){
                handler.removeCallbacks(revokeRunnable);
                if(debug) {
                    Log.i(TAG, "Network connected");
                }
            } else {
                if(stopDelayMillis > 0) {
                    handler.removeCallbacks(revokeRunnable);
                    // Each disconnect broadcast restarts the countdown. With the default delay,
                    // the service stops 300 seconds after the last disconnect unless a connected
                    // broadcast arrives first.
                    handler.postDelayed(revokeRunnable, stopDelayMillis);
                    if(debug) {
                        Log.i(TAG, String.format(Locale.US, "Network disconnected, VPN would stop after %d seconds",
                                stopDelayMillis / 1000));
                    }
                }
            }
        }
    }
}
