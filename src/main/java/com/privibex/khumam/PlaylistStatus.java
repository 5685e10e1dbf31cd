/*
 * Lists the phases of a playlist manager's loading, expanding and saving, with states for results,
 * errors and cancellation.
 */
package com.privibex.khumam;

/**
 * The state of a playlist manager, stored by name under "STATUS" in its preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
