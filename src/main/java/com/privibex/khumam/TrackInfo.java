/*
 * Plain holder filled by TrackInfoTask.readTags; any field may be null.
 */
package com.privibex.khumam;

/**
 * Tag info of a track.
 */
final class TrackInfo {
	String artist;
	String album;
	String year;
}
