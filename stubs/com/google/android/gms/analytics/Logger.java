/*
 * Stand-in for Google Analytics' logger (see GoogleAnalytics).
 */
package com.google.android.gms.analytics;

public class Logger {
	private int logLevel = LogLevel.WARNING;

	public static class LogLevel {
		public static final int VERBOSE = 0;
		public static final int WARNING = 2;
	}

	public void setLogLevel(int level) {
		logLevel = level;
	}
}
