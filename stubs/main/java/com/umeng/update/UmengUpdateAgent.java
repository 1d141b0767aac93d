// Stand-in for Umeng update's UmengUpdateAgent: asks the app's server (POST /update/check/) for the latest version
// and compares its version code with the app's; the result goes to the listener on the main looper, or, with no
// listener, a found update is offered in a plain dialog that opens its download path.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.common.AppServer;

import org.json.JSONObject;

public class UmengUpdateAgent {
    private static UmengUpdateListener listener;
    private static boolean updateOnlyWifi = true;

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void update(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (updateOnlyWifi && (network == null || network.getType() != ConnectivityManager.TYPE_WIFI)) {
            report(context, 2, null);
        } else {
            forceUpdate(context);
        }
    }

    public static void forceUpdate(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 3;
                UpdateResponse response = null;
                try {
                    int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    JSONObject json = AppServer.post("/update/check/", new JSONObject()
                            .put("package_name", context.getPackageName()).put("version_code", versionCode));
                    response = new UpdateResponse(json.getInt("version_code"), json.optString("version"),
                            json.optString("path"));
                    status = response.versionCode > versionCode ? 0 : 1;
                } catch (Exception e) {
                    Log.w("UmengUpdateAgent", "update check failed", e);
                }
                report(context, status, response);
            }
        }).start();
    }

    private static void report(final Context context, final int status, final UpdateResponse response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUpdateReturned(status, response);
                } else if (status == 0) {
                    new AlertDialog.Builder(context).setTitle("Update").setMessage(response.version)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.path)));
                                }
                            }).setNegativeButton(android.R.string.cancel, null).show();
                }
            }
        });
    }
}
