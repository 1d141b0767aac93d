/*
 * Resubmits connection records that were stored as uncommitted in the local database. Each record
 * gets its own RequestTask thread. A record is deleted only when its submission reports success,
 * so failed records stay in the table for a later run. Errors while querying are printed and end
 * the run.
 */
package com.velvovia.vpn.background;

import android.os.Handler;

import java.util.List;

import co.mellevel.lib.model.ConnInfo;

import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.callback.ItemCheckCallback;
import com.velvovia.vpn.db.dao.UncommitConnDao;

public class PendingAppsThread extends Thread {
    public static final String TAG = PendingAppsThread.class.getSimpleName();
    private Handler handler;
    private UncommitConnDao connDao;

    public PendingAppsThread(Handler handler) {
        this.handler = handler;
        this.connDao = UncommitConnDao.getInstance(VpnApplication.getInstance());
    }

    @Override
    public void run() {
        try {
            List<ConnInfo> conns = connDao.queryAll();
            // An empty table starts no tasks.
            if (conns.size() > 0) {
                for (int i = 0; i < conns.size(); i++) {
                    ConnInfo connInfo = conns.get(i);
                    // One thread is started per record, all at once, with no limit on how many run
                    // together.
                    RequestTask task = new RequestTask(handler, connInfo, new PendingConnListener());
                    task.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class PendingConnListener implements ItemCheckCallback {
        @Override
        public void onSubmitted(ConnInfo item, boolean result) {
            if (result) {
                // On a false result the record is left in place, so a later run resubmits it.
                connDao.deleteByUserId(item);
            }
        }
    }
}
