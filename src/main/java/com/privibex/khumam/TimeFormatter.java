/*
 * One static formatter; negative input is clamped to zero and the part below a whole second
 * dropped.
 */
package com.privibex.khumam;

import java.util.Locale;

public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Milliseconds as m:ss, or h:mm:ss from one hour on; 0 gives "0:00".
	 */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600) {
			// 3725000 ms is 3725 s, which gives 1 hour, 2 minutes and 5 seconds, so "1:02:05".
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
