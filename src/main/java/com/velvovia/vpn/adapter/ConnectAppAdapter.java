/*
 * Lists apps with a switch that sends each app's traffic through the VPN (FORWARD) or around it
 * (DIRECT), and stores the choice through VpnManager. getView reads the saved strategy by app id
 * to set the switch, and detaches the listener first so restoring that state does not count as a
 * user change. Turning a switch off opens a warning dialog while the "vpn_off_warning_dialog"
 * preference is true, which is the default. Otherwise the app is set to DIRECT and reported
 * through ServerApi on a new thread. Ticking the dialog's checkbox stores false in that preference
 * on dismissal, so later switch-offs skip the dialog.
 */
package com.velvovia.vpn.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.vpn.VpnManager;
import co.mellevel.lib.openvpn.TcpForwardServer;

import com.velvovia.vpn.apps.ApkInfo;
import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.background.ServerApi;
import com.velvovia.vpn.view.SwitchButton;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.util.ArrayList;

public class ConnectAppAdapter extends BaseAdapter {
    public static final String TAG = ConnectAppAdapter.class.getSimpleName();
    private Context context;
    private ArrayList<ApkInfo> apps;
    private VpnManager vpnManager;

    public ConnectAppAdapter(Context context) {
        this.context = context;
        // The one VpnManager that getView reads strategies from and that every switch, dialog
        // button and WarningListener writes to.
        this.vpnManager = VpnManager.getInstance(context);
        apps = new ArrayList<>();
    }

    /**
     * Replaces the list reference rather than copying it, then redraws every visible row.
     */
    public void setApps(ArrayList<ApkInfo> apks) {
        this.apps = apks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int i) {
        return apps.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        final ApkInfo appInfo = apps.get(i);
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.layout_custmized_connect_app, null);
            viewHolder.iconView = (ImageView) view.findViewById(R.id.app_icon_imageview);
            viewHolder.nameView = (TextView) view.findViewById(R.id.app_name_textview);
            viewHolder.switchButton = (SwitchButton) view.findViewById(R.id.status_switch);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.iconView.setImageDrawable(appInfo.icon);
        viewHolder.nameView.setText(appInfo.name);
        // Clearing the listener before setChecked keeps the state restored on a recycled row from
        // reaching the previous row's WarningListener and opening a dialog or writing a strategy
        // for the wrong app.
        viewHolder.switchButton.setOnCheckedChangeListener(null);

        TcpForwardServer.ForwardStrategy strategy = vpnManager.getStrategy(appInfo.id);
        // Only DIRECT shows the switch off; any other strategy shows it on.
        if (strategy == TcpForwardServer.ForwardStrategy.DIRECT) {
            viewHolder.switchButton.setChecked(false);
        } else {
            viewHolder.switchButton.setChecked(true);
        }
        // The new listener is bound to this row's app, so a user toggle acts on the app now shown.
        viewHolder.switchButton.setOnCheckedChangeListener(new WarningListener(appInfo));
        return view;
    }

    /**
     * The positive button keeps the app off the VPN with DIRECT. The negative button turns the
     * switch back on and restores FORWARD; closing the dialog with back or outside it turns the
     * switch back on, which keeps FORWARD.
     */
    private void showTrafficWarning(final CompoundButton button, final ApkInfo app) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.layout_vpn_off_warning_dialog, null);
        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.check_box);
        builder.setView(v);
        builder.setTitle(R.string.traffic_low_dialog_title);
        builder.setMessage(app.name + " " + context.getString(R.string.vpn_off_warning_dialog_message_text));
        builder.setPositiveButton(context.getString(R.string.vpn_off_warning_dialog_positive_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The positive button confirms the switch-off, so the switch stays off and the
                // app's saved strategy becomes DIRECT.
                button.setChecked(false);
                vpnManager.setStrategy(app.packageName, TcpForwardServer.ForwardStrategy.DIRECT);
            }
        });

        builder.setNegativeButton(context.getString(R.string.vpn_off_warning_dialog_negative_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                button.setChecked(true);
                vpnManager.setStrategy(app.packageName, TcpForwardServer.ForwardStrategy.FORWARD);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                button.setChecked(true);
            }
        });
        // The dismiss listener is set on the dialog returned by show(), so it runs after a button
        // press or a cancel and reads the checkbox at that point.
        builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A ticked box stores false, which makes WarningListener skip the dialog and set
                // DIRECT at once from then on; commit writes the preference synchronously.
                if (checkBox.isChecked()) VpnApplication.getPrefs().edit().putBoolean("vpn_off_warning_dialog", false).commit();
            }
        });
    }

    private static class ViewHolder {
        ImageView iconView;
        TextView nameView;
        SwitchButton switchButton;
    }

    /**
     * Carries the row's app so a toggle updates that app's strategy, whichever row the view is
     * later recycled into.
     */
    private class WarningListener implements CompoundButton.OnCheckedChangeListener {
        private ApkInfo app;

        public WarningListener(ApkInfo app) {
            this.app = app;
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Branch order matters: the dialog opens only when switching off with the warning
            // still enabled. Switching on always sets FORWARD, and switching off with the warning
            // disabled sets DIRECT and sends a report.
            if (VpnApplication.getPrefs().getBoolean("vpn_off_warning_dialog", true) && !isChecked) {
                showTrafficWarning(button, app);
            } else if (isChecked) {
                vpnManager.setStrategy(app.packageName, TcpForwardServer.ForwardStrategy.FORWARD);
            } else {
                vpnManager.setStrategy(app.packageName, TcpForwardServer.ForwardStrategy.DIRECT);
                // The report runs on its own thread so that ServerApi.reportAppInfo does not run
                // on the UI thread that delivers the check change.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ServerApi.reportAppInfo(app);
                    }
                }).start();
            }
        }
    }
}
