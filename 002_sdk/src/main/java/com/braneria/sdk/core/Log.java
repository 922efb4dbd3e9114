/*
 * Writes SDK messages to the Android log under one tag, checking each call against a threshold
 * read from preferences. The public level methods test that threshold and pass to logAlways, which
 * prints the throwable and then the formatted message. A nested proxy offers one-argument versions
 * of the same methods marked JavascriptInterface, so it can be registered with a WebView.
 */
package com.braneria.sdk.core;

import android.webkit.JavascriptInterface;

/**
 * Used to write output to the Android log.
 */
public class Log {
	public static final String TAG = "AdSdk";

	public static final int VERBOSE = android.util.Log.VERBOSE;
	public static final int DEBUG = android.util.Log.DEBUG;
	public static final int INFO = android.util.Log.INFO;
	public static final int WARN = android.util.Log.WARN;
	public static final int ERROR = android.util.Log.ERROR;
	public static final int ASSERT = android.util.Log.ASSERT;

	/**
	 * Sits above every Android level (ASSERT is 7), so a threshold of DISABLED suppresses all
	 * output.
	 */
	public static final int DISABLED = 99;

	/**
	 * Default log level, used when no level is set in the preferences.
	 */
	static final int DEFAULT_LOG_LEVEL = DISABLED;

	private static LogProxy sLogProxyInstance;
	
	/**
	 * Retrieves the logging level. The logging level is read from the
	 * {@link Preferences.Key#LOG_LEVEL} preference, or is
	 * {@link #DEFAULT_LOG_LEVEL} if it is not set or cannot be parsed.
	 * 
	 * @return The logging level
	 */
	private static int getLogLevel() {
		// Read again on each call, so a changed preference takes effect at once; a non-numeric
		// value such as "abc" makes parseInt throw and leaves the default.
		int logLevel = DEFAULT_LOG_LEVEL;

		try {
			if (Preferences.get(Preferences.Key.LOG_LEVEL) != null) {
				logLevel = Integer.parseInt(Preferences.get(Preferences.Key.LOG_LEVEL));
			}
		} catch (Exception ignore) {
			// Do nothing
		}
		
		return logLevel;
	}

	/**
	 * Prints regardless of the threshold, leaving the filtering to callers. Arguments go through
	 * String.format only when present, so a message containing % with no args prints unchanged.
	 */
	private static void logAlways(int level, Throwable t, String msg, Object... args) {
		if (t != null) {
			if (t.getMessage() != null) {
				android.util.Log.println(level, TAG, t.getMessage());
			}
			android.util.Log.println(level, TAG, android.util.Log.getStackTraceString(t));
		}
		if (msg != null) {
			if (args.length > 0) {
				try {
					msg = String.format(msg, args);
				} catch (Exception ex) {
					// A bad pattern or mismatched argument, such as "%d" given a String, logs the
					// raw pattern at ERROR instead of throwing out of the logging call.
					msg = String.format("Error formatting log message (level=%d): %s", level, msg);
					level = ERROR;
				}
			}
			android.util.Log.println(level, TAG, msg);
		}
	}

	private static class LogProxy {
		@JavascriptInterface
		public void v(String msg) {
			Log.v(msg);
		}

		@JavascriptInterface
		public void d(String msg) {
			Log.d(msg);
		}

		@JavascriptInterface
		public void i(String msg) {
			Log.i(msg);
		}

		@JavascriptInterface
		public void w(String msg) {
			Log.w(msg);
		}

		@JavascriptInterface
		public void e(String msg) {
			Log.e(msg);
		}

		@JavascriptInterface
		public void a(String msg) {
			Log.a(msg);
		}
	}

	public static LogProxy getProxy() {
		if (sLogProxyInstance == null) {
			sLogProxyInstance = new LogProxy();
		}
		return new LogProxy();
	}

	/**
	 * With a stored level of 4 (INFO), isLoggable(DEBUG) is false and isLoggable(WARN) is true.
	 */
	public static boolean isLoggable(int level) {
		// Compares against the configured log level rather than using
		// android.util.Log.isLoggable.
		return level >= getLogLevel();
	}

	public static void v(String msg, Object... args) {
		// Each level method logs only when the threshold is at or below its own level, so the
		// default of 99 silences them all.
		if (getLogLevel() <= VERBOSE) {
			logAlways(VERBOSE, null, msg, args);
		}
	}

	public static void d(String msg, Object... args) {
		if (getLogLevel() <= DEBUG) {
			logAlways(DEBUG, null, msg, args);
		}
	}

	public static void i(String msg, Object... args) {
		if (getLogLevel() <= INFO) {
			logAlways(INFO, null, msg, args);
		}
	}

	public static void w(String msg, Object... args) {
		if (getLogLevel() <= WARN) {
			logAlways(WARN, null, msg, args);
		}
	}

	@JavascriptInterface
	public static void e(String msg, Object... args) {
		if (getLogLevel() <= ERROR) {
			// Before the message itself, writes a separate ERROR line giving the current
			// threshold.
			logAlways(ERROR, null, "Log level = " + getLogLevel(), args);
			logAlways(ERROR, null, msg, args);
		}
	}

	public static void a(String msg, Object... args) {
		if (getLogLevel() <= ASSERT) {
			logAlways(ASSERT, null, msg, args);
		}
	}

	/**
	 * Throwable overloads use the same threshold test, but the throwable's message and stack trace
	 * are printed ahead of msg.
	 */
	public static void v(String msg, Throwable t, Object... args) {
		if (getLogLevel() <= VERBOSE) {
			logAlways(VERBOSE, t, msg, args);
		}
	}

	public static void d(String msg, Throwable t, Object... args) {
		if (getLogLevel() <= DEBUG) {
			logAlways(DEBUG, t, msg, args);
		}
	}

	public static void i(String msg, Throwable t, Object... args) {
		if (getLogLevel() <= INFO) {
			logAlways(INFO, t, msg, args);
		}
	}

	public static void w(String msg, Throwable t, Object... args) {
		if (getLogLevel() <= WARN) {
			logAlways(WARN, t, msg, args);
		}
	}

	public static void e(String msg, Throwable t, Object... args) {
		if (getLogLevel() <= ERROR) {
			logAlways(ERROR, t, msg, args);
		}
	}

	public static void a(String msg, Throwable t, Object... args) {
		if (getLogLevel() <= ASSERT) {
			logAlways(ASSERT, t, msg, args);
		}
	}

}
