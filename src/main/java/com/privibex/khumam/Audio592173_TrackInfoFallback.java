/*
 * Runnable that dismisses dialog 3, starts the timer and playback, fills the track fields from the
 * playlist item alone, shares them and opens dialog 2.
 */
package com.privibex.khumam;

/**
 * Same steps as Audio592173_TrackInfoCallback with no track info, except that playOrPause runs before the fields
 * are filled.
 */
final class Audio592173_TrackInfoFallback implements Runnable {
	
	final Audio592173 audio;
	final AudioItem item;

	Audio592173_TrackInfoFallback(Audio592173 audio, AudioItem item) {
	    this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
	    audio.removeDialog(3);
	    audio.startTimer();
    	audio.playOrPause();
	    audio.trackTitle = item.title;
	    // Fields the item lacks are emptied so that no values from an earlier track stay.
	    audio.trackArtist = "";
	    audio.trackAlbum = "";
	    audio.trackYear = "";
	    audio.trackShoutcast = "";
	    audio.trackDescription = item.description;
	    audio.shareTrackInfo();
	    audio.showingTrackInfo = true;
	    audio.showDialog(2);
	}

}
