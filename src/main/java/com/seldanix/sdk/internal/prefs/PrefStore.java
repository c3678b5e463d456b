/*
 * Wraps the private SharedPreferences file "seldanix_sdk" for string reads and writes; each get
 * call builds a new wrapper over it.
 */
package com.seldanix.sdk.internal.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * PrefStore - the SDK's own preferences
 */
public final class PrefStore {

	private static final String FILE_NAME = "seldanix_sdk";
	private final SharedPreferences preferences;

	private PrefStore(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	public static PrefStore get(Context context) {
		return new PrefStore(context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE));
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		// apply() writes to disk in the background, while the new value is readable at once
		// through the same preferences.
		preferences.edit().putString(key, value).apply();
	}
}
