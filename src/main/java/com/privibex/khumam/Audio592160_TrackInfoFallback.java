/*
 * Running it clears artist, album, year and Shoutcast to empty strings, so nothing from an earlier
 * track reaches dialog 2.
 */
package com.privibex.khumam;

/**
 * Shows the same dialog without looked-up details; only title and description come from the item.
 * Unlike the callback version, maybeAnimateViews runs before the fields and flag are set.
 */
final class Audio592160_TrackInfoFallback implements Runnable {
	final Audio592160 audio;
	final AudioItem item;

	Audio592160_TrackInfoFallback(Audio592160 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);

		this.audio.cleanupTrackInfo();
		this.audio.maybeAnimateViews();

		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoYear = "";
		this.audio.infoShoutcast = "";
		this.audio.infoDescription = this.item.description;
		this.audio.hideVolumeButtons();

		this.audio.showingTrackInfo = true;
		// Comes last, once every field and the flag are set.
		this.audio.showDialog(2);
	}
}
