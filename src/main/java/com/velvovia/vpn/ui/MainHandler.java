/*
 * Runs a Runnable on the looper of the thread that first loads this class, about 16 ms after
 * postToMain is called. It wraps the task in a message whose what is 1000, and messages with any
 * other code are ignored.
 */
package com.velvovia.vpn.ui;

import android.os.Handler;
import android.os.Message;

public class MainHandler {
	private static class MainLooperHandler extends Handler {
		public MainLooperHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				if (msg.obj != null) {
					((Runnable) msg.obj).run();
				}
				break;
			}
		}
	}

	private static final Handler handler = new MainLooperHandler();

	public static void postToMain(Runnable task) {
		Message msg = new Message();
		msg.what = 1000;
		msg.obj = task;
		handler.sendMessageDelayed(msg, 16);
	}
}
