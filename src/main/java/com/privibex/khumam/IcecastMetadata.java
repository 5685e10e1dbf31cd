/*
 * Plain holder of a stream's status counters, its title and a file's tags. none() hands back one
 * shared instance with zero counters and an empty title, so changing its fields changes it for
 * every caller.
 */
package com.privibex.khumam;

/**
 * A stream server's status: the fields of its 7.html page.
 */
final class IcecastMetadata {

	private static final IcecastMetadata NONE = new IcecastMetadata();

	int currentListeners;
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String streamTitle = "";
	/** A file's artist, album and year tags; null for a stream. */
	TrackInfo trackInfo;

	/**
	 * The one instance that stands for no stream data; callers compare it by identity.
	 */
	static IcecastMetadata none() {
		return NONE;
	}

	String getStreamTitle() {
		return streamTitle;
	}
}
