/*
 * Repeats a callback on the main looper every 500 ms: tick runs the callback and then reposts
 * itself, start queues only the first tick, and stop clears the flag and removes any pending tick.
 */
package com.privibex.khumam;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second between start and stop.
 */
public class BlinkScheduler {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkScheduler(final Runnable runnable) {
		tick = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				handler.postDelayed(this, 500);
			}
		};
	}

	/**
	 * Starting while already running changes nothing.
	 */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, 500);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
