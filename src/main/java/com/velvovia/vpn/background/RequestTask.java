/*
 * Submits one connection-info record off the main thread and reports the outcome through a
 * Handler. run() calls submitConnInfo on this thread and stores the boolean result. It then posts
 * resultRunnable, so the callback's onSubmitted runs on the handler's thread with the original
 * request and that result.
 */
package com.velvovia.vpn.background;

import android.os.Handler;

import co.mellevel.lib.vpn.VpnManager;
import co.mellevel.lib.model.ConnInfo;
import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.callback.ItemCheckCallback;

public class RequestTask extends Thread {
	public ItemCheckCallback callback;
	private ConnInfo request;
	private boolean success;
	private Handler handler;
	private VpnManager client;
	private Runnable resultRunnable = new Runnable() {
		@Override
		public void run() {
			callback.onSubmitted(request, success);
		}
	};

	public RequestTask(Handler handler, ConnInfo request,
			ItemCheckCallback callback) {
		this.handler = handler;
		this.request = request;
		this.callback = callback;

		client = VpnManager.getInstance(VpnApplication.getInstance());
	}

	@Override
	public void run() {
		success = client.submitConnInfo(request);
		handler.post(resultRunnable);
	}
}
