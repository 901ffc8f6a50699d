/*
 * Only logs; the analytics SDK sends events.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Stand-in (see README) for the analytics tracker: each event is only logged.
 */
public class Tracker {

	public void trackEvent(String category, String action, String label, Long value) {
		Log.i("Tracker", category + " " + action + " " + label + " " + value);
	}
}
