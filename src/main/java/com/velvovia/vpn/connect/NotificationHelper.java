/*
 * Posts two notifications through one lazily built singleton: an ongoing status one and a bonus
 * one. The status text joins the latest connection state with the latest speed line. showStatus
 * and updateSpeed each change one half of that text and repost the whole, so the other half is
 * kept. The bonus notification opens either the main screen or the disconnect screen.
 */
package com.velvovia.vpn.connect;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.dialog.VpnDisconnectDialog;
import com.velvovia.vpn.ui.AppUtils;

import free.vpn.unblock.proxy.vpnmaster.R;

/**
 * The VPN status and speed notification, and the notifications of a traffic bonus.
 */
public class NotificationHelper {
    /**
     * The notification ids also serve as PendingIntent request codes, so each id keeps one
     * PendingIntent whose extras FLAG_UPDATE_CURRENT replaces on every post.
     */
    private static final int STATUS_ID = 1;
    /**
     * showBonusNotification and show share this id, so whichever is posted last replaces the
     * other.
     */
    private static final int BONUS_ID = 2;
    private static NotificationHelper instance;
    private final Context context;
    private final NotificationManager manager;
    /**
     * Holds a string resource id, not text; it starts as the touch-to-connect message before any
     * status arrives.
     */
    private int statusText = R.string.check_status_touch_to_connect;
    private String speedText = "";

    private NotificationHelper(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized NotificationHelper getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps the singleton from retaining an activity.
            instance = new NotificationHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 2 disconnected, 3 connecting, 8 connected.
     */
    public void showStatus(int status) {
        // Any status other than 8 or 3, such as 2, falls to the touch-to-connect text.
        statusText = status == 8 ? R.string.check_status_connected
                : status == 3 ? R.string.check_status_connecting : R.string.check_status_touch_to_connect;
        postStatus();
    }

    /**
     * Bytes per second received and sent.
     */
    public void updateSpeed(long down, long up) {
        // For example, down 1536 and up 512 give "  ↓ 1.5 KB/s  ↑ 512 B/s", which is appended
        // after the status text.
        speedText = "  \u2193 " + AppUtils.formatBytes(down) + "/s  \u2191 " + AppUtils.formatBytes(up) + "/s";
        postStatus();
    }

    private void postStatus() {
        // The extra lets MainActivity tell that it was opened from this notification.
        Intent intent = new Intent(context, MainActivity.class).putExtra("is_launched_from_notification", true);
        manager.notify(STATUS_ID, build(STATUS_ID, context.getString(statusText) + speedText, intent).setOngoing(true).build());
    }

    /**
     * A bonus was granted for the installed app.
     */
    public void showBonusNotification() {
        manager.notify(BONUS_ID, build(BONUS_ID, context.getString(R.string.quest_title), new Intent(context, MainActivity.class)).build());
    }

    /**
     * A bonus waits on the disconnect screen, which the notification reopens.
     */
    public void show() {
        Intent intent = new Intent(context, VpnDisconnectDialog.class).putExtra("intent_is_from_notification", true);
        manager.notify(BONUS_ID, build(BONUS_ID, context.getString(R.string.quest_title), intent).build());
    }

    private Notification.Builder build(int id, String text, Intent intent) {
        // NEW_TASK is set because the activity is started from outside any task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
