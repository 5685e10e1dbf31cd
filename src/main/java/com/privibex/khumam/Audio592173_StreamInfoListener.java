/*
 * Created in getTrackInfo for each lookup; onMetadataLoaded runs showTrackInfo, which replaces
 * dialog 3 with dialog 2, and the code -1 sent for an empty stream result marks the URI so the
 * next request for it skips the read.
 */
package com.privibex.khumam;

/**
 * Forwards metadata for item to audio, while errors only record the item's URI.
 */
final class Audio592173_StreamInfoListener implements MetadataLoader.PlaylistListener {
	
	final Audio592173 audio;
	final AudioItem item;

	Audio592173_StreamInfoListener(Audio592173 audio, AudioItem item) {
	    this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(IcecastMetadata metadata) {
	    audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLoadError(String uri, int errorCode) {
	    // Only these error codes keep the URI
	    switch (errorCode) {
	        case -3:
	        case -1:
	        	audio.lastBadHtml = uri;
	        	break;
	    }
	}

}
