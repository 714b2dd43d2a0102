/*
 * Reads one int, under the key "setting", from the app's default shared preferences each time it
 * is called, with nothing cached.
 */
package com.mivorio.dev660523.app672443;

import android.content.Context;
import android.preference.PreferenceManager;

public final class SettingsReader {
	private SettingsReader() {
	}

	/** The app's stored setting, 0 until one is stored. */
	public static int readSetting(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("setting", 0);
	}
}
