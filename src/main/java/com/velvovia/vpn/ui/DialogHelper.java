/*
 * Builds and shows an AlertDialog whose buttons and cancel action report to one DialogCallback,
 * tagged with a caller-chosen identifier. The two shorter overloads pass null, 0 or false for the
 * options they leave out. All of them end in showDialogFull, which does the work and returns the
 * dialog already shown.
 */
package com.velvovia.vpn.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;

import free.vpn.unblock.proxy.vpnmaster.R;

public class DialogHelper {
	public interface DialogCallback {
		void onPositive(int identifier);

		void onNeutral(int identifier);

		void onNegative(int identifier);
	}

	public static Dialog showDialog(Context c, final int identifier,
			String title, String msg, String okText, String cancelText,
			int iconRes, final DialogCallback callback) {
		return showDialogWithNeutral(c, identifier, title, msg, okText,
				cancelText, null, iconRes, callback);
	}

	public static Dialog showDialogWithNeutral(Context c, final int identifier,
			String title, String msg, String okText, String cancelText,
			String neutral, int iconRes, final DialogCallback callback) {
		return showDialogFull(c, identifier, title, msg, okText, cancelText,
				neutral, iconRes, callback, 0, false);
	}

	public static Dialog showDialogFull(Context c, final int identifier,
			String title, String msg, String okText, String cancelText,
			String neutral, int iconRes, final DialogCallback callback,
			int customView, boolean highlightPositive) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(title);
		builder.setMessage(msg);
		if (iconRes != 0) {
			builder.setIcon(iconRes);
		}

		if (customView != 0) {
			LayoutInflater inflater = LayoutInflater.from(c);
			builder.setView(inflater.inflate(customView, null));
		}

		// Cancelling, by back press or by a touch outside, reports onNegative, so the callback
		// cannot tell a dismissal from the negative button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (callback != null) {
					callback.onNegative(identifier);
				}
			}
		});

		// A null or empty label leaves that button out altogether; the same check applies to the
		// negative and neutral labels.
		if (!TextUtils.isEmpty(okText)) {
			builder.setPositiveButton(okText,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (callback != null) {
								callback.onPositive(identifier);
							}
						}
					});
		}

		if (!TextUtils.isEmpty(cancelText)) {
			builder.setNegativeButton(cancelText,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (callback != null) {
								callback.onNegative(identifier);
							}
						}
					});
		}

		if (!TextUtils.isEmpty(neutral)) {
			builder.setNeutralButton(neutral,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (callback != null) {
								callback.onNeutral(identifier);
							}
						}
					});
		}

		Dialog dlg = builder.show();
		// Together with the cancel listener, this makes a tap outside the dialog arrive as
		// onNegative.
		dlg.setCanceledOnTouchOutside(true);

		// getButton only returns a button once the dialog is shown, which is why the colour is set
		// after show(). The cast holds because the builder returns an AlertDialog.
		if (highlightPositive) {
			((AlertDialog) dlg).getButton(DialogInterface.BUTTON_POSITIVE)
					.setTextColor(c.getResources().getColor(R.color.theme_title_color));
		}

		return dlg;
	}
}
