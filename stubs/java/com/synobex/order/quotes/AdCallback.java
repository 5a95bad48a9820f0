package com.synobex.order.quotes;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the ad service's callback: when the ad is done, it starts the screen that waited.
 */
public class AdCallback implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public AdCallback(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
