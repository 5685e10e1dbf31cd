/*
 * Unlike the callback and fallback, running it leaves the info fields and showingTrackInfo as they
 * were and shows no dialog 2.
 */
package com.privibex.khumam;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio592160_TrackInfoError implements Runnable {
	final Audio592160 audio;

	Audio592160_TrackInfoError(Audio592160 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
