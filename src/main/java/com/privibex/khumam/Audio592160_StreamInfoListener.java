/*
 * Each instance holds final references, so one listener serves one lookup; a recorded URL replaces
 * any earlier value in the screen's lastBadHtml field.
 */
package com.privibex.khumam;

/**
 * Listener bound to one item; media info goes to the owning Audio592160 together with that item.
 */
final class Audio592160_StreamInfoListener implements MetadataLoader.PlaylistListener {
	final Audio592160 audio;
	final AudioItem item;

	Audio592160_StreamInfoListener(Audio592160 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(IcecastMetadata info) {
		this.audio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onLoadError(String url, int code) {
		// Only codes -3 and -1 record the URL; other codes are ignored.
		if (code == -3 ||
				code == -1) {
			this.audio.lastBadHtml = url;
		}
	}
}
