/*
 * Success path of a file lookup on the Audio592173 screen: it drops dialog 3, fills the track
 * fields from the item and TrackInfo, sends them as text, toggles playback and then shows dialog
 * 2.
 */
package com.privibex.khumam;

final class Audio592173_TrackInfoCallback implements TrackInfoCallback {
	
	final Audio592173 audio;
	final AudioItem item;

	Audio592173_TrackInfoCallback(Audio592173 audio, AudioItem item) {
	    this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
	    audio.removeDialog(3);
	    // Refreshes the controls from the service right away.
	    audio.startTimer();
	    audio.trackTitle = item.title;
	    if (trackInfo != null) {
	    	audio.trackArtist = trackInfo.artist;
	    	audio.trackAlbum = trackInfo.album;
	    	audio.trackYear = trackInfo.year;
	    } else {
	    	// Empty strings rather than null, so no values from an earlier track remain.
	    	audio.trackArtist = "";
	    	audio.trackAlbum = "";
	    	audio.trackYear = "";
	    }
	    // TrackInfo carries no Shoutcast figures, so this field is always cleared here.
	    audio.trackShoutcast = "";
	    audio.trackDescription = item.description;
	    // Called only after every track field is set, so the shared info is complete.
	    audio.shareTrackInfo();
	    audio.showingTrackInfo = true;
    	// Playback toggles before dialog 2 is shown.
    	audio.playOrPause();
	    audio.showDialog(2);
	}

}
