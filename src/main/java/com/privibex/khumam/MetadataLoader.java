/*
 * Only declares the callback: either loaded metadata, or a failed URI with a code.
 */
package com.privibex.khumam;

/**
 * Holds the listener for a stream's metadata.
 */
final class MetadataLoader {

	interface PlaylistListener {
		void onMetadataLoaded(IcecastMetadata metadata);

		void onLoadError(String uri, int code);
	}
}
