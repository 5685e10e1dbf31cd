package com.privibex.khumam;

/**
 * Forwards metadata for item to audio, while errors only record text.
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
	public final void onLoadError(String info, int errorCode) {
	    // Only these error codes keep the error text
	    switch (errorCode) {
	        case -3:
	        case -1:
	        	// Any other code leaves lastBadHtml as it was.
	        	audio.lastBadHtml = info;
	        	break;
	    }
	}

}
