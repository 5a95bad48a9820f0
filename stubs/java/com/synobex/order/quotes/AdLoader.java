package com.synobex.order.quotes;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not include: a banner request shows
 * nothing, and an interstitial request goes straight on to its callback.
 */
public class AdLoader {

	public static void loadAd(Activity activity, LinearLayout container) {
	}

	public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPlacement placement) {
	}

	public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPlacement placement, boolean suppressAdmob) {
	}

	public static void showInterstitial(Activity activity, AdCallback callback) {
		callback.run();
	}

	public static void resumeAds() {
	}
}
