/*
 * One static check that is true only while ActivityManager reports a UI test monkey run, with no
 * state kept.
 */
package com.mivorio.dev660523.app672443;

import android.app.ActivityManager;

public final class FeatureCheck {
	private FeatureCheck() {
	}

	/** Setting the wallpaper is off limits while a test monkey drives the UI, so it can't change the user's wallpaper. */
	public static boolean isRestricted() {
		return ActivityManager.isUserAMonkey();
	}
}
