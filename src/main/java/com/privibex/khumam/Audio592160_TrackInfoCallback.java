/*
 * Success path of an Audio592160 track info lookup; here the screen's fields are named infoTitle
 * to infoDescription, and the volume buttons are hidden and showingTrackInfo set before dialog 2.
 */
package com.privibex.khumam;

/**
 * Replaces dialog 3 with dialog 2, filled from the item and the looked-up track info.
 */
final class Audio592160_TrackInfoCallback implements TrackInfoCallback {
	final Audio592160 audio;
	final AudioItem item;

	Audio592160_TrackInfoCallback(Audio592160 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		this.audio.removeDialog(3);

		// Runs before any field is written, so whatever it resets, the values set below stay.
		this.audio.cleanupTrackInfo();

		this.audio.infoTitle = this.item.title;
		// A null info clears artist, album and year to empty strings, so values from a previous
		// track are not shown.
		if (info != null) {
			this.audio.infoArtist = info.artist;
			this.audio.infoAlbum = info.album;
			this.audio.infoYear = info.year;
		}
		else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
		}
		// TrackInfo carries no Shoutcast figures, so this field is always cleared here.
		this.audio.infoShoutcast = "";
		this.audio.infoDescription = this.item.description;
		this.audio.hideVolumeButtons();

		this.audio.showingTrackInfo = true;
		this.audio.maybeAnimateViews();
		this.audio.showDialog(2);
	}
}
