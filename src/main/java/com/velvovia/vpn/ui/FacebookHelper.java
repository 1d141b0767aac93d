/*
 * Wraps the Facebook SDK session and share dialog behind a lazily created singleton. Callers check
 * or open the active session and test whether the share dialog can be presented. They then get a
 * share builder already filled with the app's name and share link, and optionally bound to a
 * fragment.
 */
package com.velvovia.vpn.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.facebook.Session;
import com.facebook.widget.FacebookDialog;

public class FacebookHelper {
	private static FacebookHelper instance;

	private FacebookHelper() {
	}

	public static FacebookHelper getInstance() {
		if (instance == null) {
			synchronized (FacebookHelper.class) {
				if (instance == null) {
					instance = new FacebookHelper();
				}
			}
		}

		return instance;
	}

	public boolean isSessionActive() {
		return Session.getActiveSession() != null;
	}

	public void openSession(Activity activity, Session.StatusCallback callback) {
		// The true argument allows the SDK to show its login UI when no session can be opened
		// silently.
		Session.openActiveSession(activity, true, callback);
	}

	public boolean canShareDialog(Context context) {
		return FacebookDialog.canPresentShareDialog(context,
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
	}

	public FacebookDialog.ShareDialogBuilder createShareBuilder(Activity activity,
			Fragment fragment) {
		FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(
				activity);
		builder.setApplicationName(AppUtils.getAppName(activity));
		builder.setLink(AppUtils.getShareLink(activity));
		builder.setName(AppUtils.getAppName(activity));

		if (fragment != null) {
			builder.setFragment(fragment);
		}

		return builder;
	}
}
