/*
 * Refreshes traffic figures on a background thread and hands the remaining-quota result to a
 * StatusCallback. The Handler is created in the constructor, so the task must be built on a thread
 * with a Looper, and the callback runs on that thread. When there is no session, the callback
 * still fires, with a null result.
 */
package com.velvovia.vpn.background;

import android.content.Context;
import android.os.Handler;

import co.mellevel.lib.vpn.VpnManager;
import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.model.DailyStats;
import co.mellevel.lib.model.Span;
import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.callback.StatusCallback;

import java.util.List;

public class TrafficTask extends Thread {
	private Handler handler;
	private StatusCallback listener;
	private Context context;
	private VpnManager client;
	private Span info;

	private Runnable resultRunnable = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onStatus(info);
			}
		}
	};

	public TrafficTask(StatusCallback listener) {
		this.context = VpnApplication.getInstance();
		this.listener = listener;
		handler = new Handler();
		client = VpnManager.getInstance(context);
	}

	@Override
	public void run() {
		if (GlobalState.session != null) {
			refreshTraffic();
		}
		handler.post(resultRunnable);
	}

	private void refreshTraffic() {
		List<DailyStats> list = client.queryDailyStats(GlobalState.session);
		// A null daily list leaves both the cached list and the stored traffic preferences
		// unchanged. commit() writes synchronously on this background thread.
		if (list != null) {
			Constants.dailyStats = list;
			VpnApplication.getPrefs()
					.edit()
					.putLong("traffic_month", Constants.getMonthTraffic())
					.putLong("traffic_today", Constants.getTodayTraffic()).commit();
		}

		info = client.queryRemain(GlobalState.session);
		if (info != null) {
			// Start values below -1 are clamped to 0, while exactly -1 is kept and flags the
			// session as VIP. So a start of -5 is stored as 0, and -1 is stored unchanged.
			if (info.start < -1) {
				info.start = 0;
			}
			if (info.start == -1) {
				GlobalState.session.vip = true;
			}
			Constants.setRemainInfo(info);
			VpnApplication.getPrefs().edit()
					.putLong("remain_traffic", info.start)
					.putLong("remain_time", info.end).commit();
		}
	}
}
