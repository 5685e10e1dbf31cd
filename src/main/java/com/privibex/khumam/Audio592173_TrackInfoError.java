/*
 * Runnable that reports a failed track-info lookup on an Audio592173 screen by dismissing dialog 3
 * and showing a long toast.
 */
package com.privibex.khumam;

import android.widget.Toast;

final class Audio592173_TrackInfoError implements Runnable {
	
	final Audio592173 audio;
	
	Audio592173_TrackInfoError(Audio592173 audio) {
	    this.audio = audio;
	}

	@Override
	public final void run() {
	    // Only dialog 3 is removed. Playback is not started and no track fields change.
	    audio.removeDialog(3);
	    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
