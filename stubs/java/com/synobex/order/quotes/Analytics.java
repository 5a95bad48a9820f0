package com.synobex.order.quotes;

import android.util.Log;

/**
 * Stand-in for the analytics service, which this build does not include: events go to Logcat.
 */
public class Analytics {
	private static final String TAG = "Analytics";

	public static void trackEvent(String category, String action, String label) {
		Log.d(TAG, category + " / " + action + " / " + label);
	}

	public static void logSecondaryEvent(String category, String action, String label) {
		Log.v(TAG, category + " / " + action + " / " + label);
	}

	public static void trackFeatureUse(String feature) {
		Log.d(TAG, "feature " + feature);
	}
}
