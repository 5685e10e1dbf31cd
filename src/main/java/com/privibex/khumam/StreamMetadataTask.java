/*
 * Runs readTags on the first URL passed to execute, in the background, and delivers the result
 * through TrackInfoTask.
 */
package com.privibex.khumam;

/**
 * Reads the tags of a remote file from its URL.
 */
final class StreamMetadataTask extends TrackInfoTask<String> {

	StreamMetadataTask(TrackInfoReceiver receiver) {
		super(receiver);
	}

	@Override
	protected IcecastMetadata doInBackground(String... params) {
		return readTags(params[0]);
	}
}
