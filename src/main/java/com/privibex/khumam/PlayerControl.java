/*
 * Callers ask supportsCapability(SEEK_TO) before calling seekTo with a position.
 */
package com.privibex.khumam;

/**
 * The controls a player offers beyond playing and pausing.
 */
public interface PlayerControl {

	enum PlayerCapability {
		SEEK_TO
	}

	boolean supportsCapability(PlayerCapability capability);

	void seekTo(int position);
}
