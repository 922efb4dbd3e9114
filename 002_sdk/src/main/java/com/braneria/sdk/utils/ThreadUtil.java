/*
 * Tells whether the calling thread's looper is the main looper; a thread without a looper gets
 * false.
 */
package com.braneria.sdk.utils;

import android.os.Looper;

public class ThreadUtil {
	private ThreadUtil() {}

	public static boolean isUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
