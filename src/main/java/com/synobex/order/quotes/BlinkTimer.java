/*
 * Repeats a Runnable on the main looper's Handler: start posts the first tick one interval out,
 * and each tick reposts itself until stop removes it.
 */
package com.synobex.order.quotes;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
public class BlinkTimer {
	private static final long INTERVAL_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// The running flag stops a second start from posting a second chain, which would tick
		// twice per interval.
		if (!running) {
			running = true;
			handler.postDelayed(repeat, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(repeat);
	}
}
