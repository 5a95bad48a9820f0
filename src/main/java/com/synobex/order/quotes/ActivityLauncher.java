/*
 * Starts screens, either after an interstitial ad through the AdLoader and an AdCallback made from
 * the activity and intent, or by going Up to a parent intent.
 */
package com.synobex.order.quotes;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts screens: through an interstitial ad, and Up to a given parent.
 */
public class ActivityLauncher {

	public static void launch(Activity activity, Intent intent) {
		AdLoader.showInterstitial(activity, new AdCallback(activity, intent));
	}

	public static void navigateUp(Activity activity, Intent upIntent) {
		activity.startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		activity.finish();
	}
}
