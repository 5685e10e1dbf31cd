/*
 * Keeps one process-wide counter; the synchronized next() gives concurrent callers distinct codes,
 * starting at 1001.
 */
package com.privibex.khumam;

/**
 * Hands out PendingIntent request codes, a new one on each call, so two PendingIntents made
 * for the same component never replace each other.
 */
public final class RequestCodes {
	private static int lastCode = 1000;

	private RequestCodes() {
	}

	public static synchronized int next() {
		return ++lastCode;
	}
}
