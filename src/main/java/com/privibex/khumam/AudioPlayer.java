/*
 * MediaPlayer that answers PlayerControl capability queries; AudioService only asks while
 * prepared, because getDuration needs a prepared player.
 */
package com.privibex.khumam;

import android.media.MediaPlayer;

/**
 * The MediaPlayer that AudioService plays through. Only a prepared track with a length can seek;
 * a live stream has none.
 */
public class AudioPlayer extends MediaPlayer implements PlayerControl {

	@Override
	public boolean supportsCapability(PlayerCapability capability) {
		return (capability == PlayerCapability.SEEK_TO) && (getDuration() > 0);
	}
}
