/*
 * Hands out one shared tracker that only logs.
 */
package com.google.analytics.tracking.android;

/**
 * Stand-in (see README) for the analytics SDK, which is not rebuilt: its tracker only logs events.
 */
public class EasyTracker {

	private static EasyTracker instance;
	private static Tracker tracker = new Tracker();

	public static EasyTracker getInstance() {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}
}
