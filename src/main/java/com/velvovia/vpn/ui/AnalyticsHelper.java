/*
 * Sends screen views and events to the app tracker, fetched from VpnApplication on each call.
 * Events are either built from category, action and label or passed as a ready parameter map.
 */
package com.velvovia.vpn.ui;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velvovia.vpn.app.VpnApplication;

import java.util.Map;

public class AnalyticsHelper {
	public static void trackScreen(String screenName) {
		Tracker tracker = VpnApplication
				.getTracker(VpnApplication.TrackerType.APP_TRACKER);
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Identical to the three-string trackEvent; it adds nothing of its own.
	 */
	public static void sendEvent(String category, String action, String label) {
		trackEvent(category, action, label);
	}

	public static void trackEvent(String category, String action, String label) {
		Tracker tracker = VpnApplication
				.getTracker(VpnApplication.TrackerType.APP_TRACKER);
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		builder.setCategory(category);
		builder.setAction(action);
		builder.setLabel(label);
		tracker.send(builder.build());
	}

	/**
	 * The map goes to the tracker unchanged, so it must already hold every hit field.
	 */
	public static void trackEvent(Map<String, String> params) {
		VpnApplication
				.getTracker(VpnApplication.TrackerType.APP_TRACKER).send(params);
	}
}
