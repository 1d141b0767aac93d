/*
 * A non-cancelable dialog that starts a VPN connection for a package and shows its progress by
 * cross-fading two status text views. connect stores the package and shows the dialog, and onStart
 * then connects through the shared VpnConnector unless a P2P app is running. updateStatus maps
 * status codes to texts, dismisses after a delay on success, and either retries the next server or
 * dismisses on failure. Back aborts the connection unless the stored status is 3.
 */
package com.velvovia.vpn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovia.vpn.callback.ConnectionCallback;
import com.velvovia.vpn.connect.VpnConnector;
import com.velvovia.vpn.ui.AnalyticsHelper;
import com.velvovia.vpn.ui.AppUtils;
import com.umeng.analytics.MobclickAgent;

import free.vpn.unblock.proxy.vpnmaster.R;

public class LaunchDialog extends Dialog {
    public static final String TAG = LaunchDialog.class.getSimpleName();
    private Context context;
    private TextView statusView1, statusView2;
    private Handler handler;
    private String packageName;
    /**
     * Holds the last value passed to updateStatus and starts at 0.
     */
    private int status;
    private Animation fadeInAnim, fadeOutAnim;
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
    private VpnConnector connector;


    public LaunchDialog(Context context, ConnectionCallback callback) {
        super(context, R.style.NoTitleDialog);
        setContentView(R.layout.activity_main_launch_dialog);
        // Back presses go to the onBackPressed override below, which decides whether to abort.
        setCancelable(false);
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
        this.connector = VpnConnector.getInstance();
        // The callback is handed to the connector singleton here in the constructor, before any
        // connect call.
        connector.setCallback(callback);

        statusView1 = (TextView) findViewById(R.id.textViewStatus1);
        statusView2 = (TextView) findViewById(R.id.textViewStatus2);
        fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.launch_fade_in);
        fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.launch_fade_out);
    }

    /**
     * packageName has to be stored before show(), because show() triggers onStart, which reads it.
     */
    public void connect(String packageName) {
        this.packageName = packageName;
        show();
        MobclickAgent.onEvent(context, "stat_2_6_4_try_to_connect");
        com.stats.agent.StatsReporter.onEvent(context, "stat_2_6_4_try_to_connect");
    }

    @Override
    protected void onStart() {
        super.onStart();
        statusView1.setText(R.string.launch_status_starting);
        if (AppUtils.isP2pRunning()) {
            // When a P2P app is running, the dialog closes at once and no connection is started.
            dismiss();
            Toast.makeText(getContext(), R.string.error_p2p_running, Toast.LENGTH_LONG).show();
        } else {
            // Uses the packageName stored by connect just before show.
            connector.connect(packageName);
        }
    }

    @Override
    public void onBackPressed() {
        // Only status 3 ignores Back. Any other value, including the initial 0, cleans up the
        // connection, cancels the dialog and logs the abort with the country code.
        if (status != 3) {
            connector.cleanupConnection();
            cancel();
            MobclickAgent.onEvent(context, "stat_1_1_0_vpn_abort", AppUtils.getCountryCode(getContext()));
            com.stats.agent.StatsReporter.onEvent(context, "stat_1_1_0_vpn_abort", AppUtils.getCountryCode(getContext()));
            AnalyticsHelper.trackEvent("category_v_2_5_0_vpn_connect", "action_v_2_5_0_vpn_abort", AppUtils.getCountryCode(context));
        }
    }

    /**
     * Status 8 closes the dialog after 1000 ms; 9 or -1 closes it after 800 ms only if tryNextServer
     * returns false. Any other value updates only the stored status.
     */
    public void updateStatus(int status) {
        if (status == 3) {
            showStatusText(R.string.launch_status_starting);
        } else if (status == 5) {
            showStatusText(R.string.launch_status_connecting);
        } else if (status == 8) {
            showStatusText(R.string.launch_status_launching);
            connector.scheduleStats();
            // The launching text stays visible for the 1000 ms until the posted dismissal runs.
            handler.postDelayed(dismissRunnable, 1000);
        } else if (status == 9 || status == -1) {
            // Called for both 9 and -1, before deciding whether to try another server.
            connector.startVpnServiceDelayed();

            // tryNextServer is true when another host is tried, which keeps the dialog open with
            // the reconnecting text.
            if (!tryNextServer()) {
                handler.postDelayed(dismissRunnable, 800);
                showStatusText(R.string.launch_status_error);
            } else {
                showStatusText(R.string.launch_status_reconnecting);
            }
        }

        // Stored for every value, including codes that change no text.
        this.status = status;
    }

    public boolean tryNextServer() {
        return connector.tryNext();
    }

    // cross-fades between the two status views
    private void showStatusText(int resId) {
        // isShown is true only when the view and all its ancestors are visible. The view currently
        // showing fades out, and the other one takes the new text and fades in; for example, with
        // statusView1 showing, statusView2 receives the text.
        if (statusView1.isShown()) {
            statusView2.setText(resId);
            statusView2.setVisibility(View.VISIBLE);
            statusView2.startAnimation(fadeInAnim);
            statusView1.startAnimation(fadeOutAnim);
            statusView1.setVisibility(View.GONE);
        } else {
            statusView1.setText(resId);
            statusView1.setVisibility(View.VISIBLE);
            statusView1.startAnimation(fadeInAnim);
            statusView2.startAnimation(fadeOutAnim);
            statusView2.setVisibility(View.GONE);
        }
    }
}
