/*
 * Has one constant, so every value of this type is STREAM.
 */
package com.privibex.khumam;

/**
 * How the audio screens play their tracks. Streaming through AudioService is the only way this
 * app has.
 */
public enum PlayerType {
	STREAM
}
