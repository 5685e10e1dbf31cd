/*
 * Single-method listener through which loaded tag info is delivered.
 */
package com.privibex.khumam;

interface TrackInfoCallback {
	/**
	 * trackInfo may be null when the track has no tags.
	 */
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
