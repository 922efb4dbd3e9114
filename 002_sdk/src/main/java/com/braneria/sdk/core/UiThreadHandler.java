/*
 * Posts runnables to the main looper, at once or after a delay, so any thread can hand work to the
 * UI thread.
 */
package com.braneria.sdk.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the UI thread.
 */
public class UiThreadHandler {
	private UiThreadHandler() {}

	public static void post(Runnable runnable) {
		// Passing the main looper explicitly lets threads without a looper of their own, such as
		// the ad fetch thread, call this.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static void postDelayed(Runnable runnable, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
	}
}
