package com.braneria.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK settings, kept in the app's SharedPreferences file {@link #FILE_NAME}. Until an {@link AdModel}
 * has handed over a context, nothing is stored and get answers null.
 */
public class Preferences {
	public static final String FILE_NAME = "braneria_sdk";

	public enum Key {
		GUID("guid"), LOG_LEVEL("log_level");

		final String name;
		Key(String name) {
			this.name = name;
		}
	}

	private static SharedPreferences preferences;

	private Preferences() {}

	static void setContext(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static boolean containsKey(Key key) {
		return preferences != null && preferences.contains(key.name);
	}

	public static String get(Key key) {
		return preferences == null ? null : preferences.getString(key.name, null);
	}

	public static String getGuid() {
		return get(Key.GUID);
	}

	/**
	 * A null GUID removes the stored one.
	 */
	public static void setGuid(String guid) {
		if (preferences != null) {
			preferences.edit().putString(Key.GUID.name, guid).commit();
		}
	}
}
