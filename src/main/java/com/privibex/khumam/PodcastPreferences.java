/*
 * Static-only helper that answers which player type a screen uses, giving the same answer for
 * every context.
 */
package com.privibex.khumam;

import android.content.Context;

public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * The app has no player setting, so every screen streams.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
