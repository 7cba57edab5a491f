/*
 * Stand-in for Google Analytics (an analytics service whose classes are not served): only the
 * members the app calls. Nothing leaves the device; each tracker keeps the hits it is sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private final Logger logger = new Logger();
	private int localDispatchPeriod;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Logger getLogger() {
		return logger;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void setLocalDispatchPeriod(int seconds) {
		localDispatchPeriod = seconds;
	}
}
