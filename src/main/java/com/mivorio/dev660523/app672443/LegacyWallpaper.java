/*
 * Static checks for setting the wallpaper: whether the running platform's Intent class has
 * ATTACH_DATA, whether the API level is below Gingerbread, and a starter for the system wallpaper
 * picker.
 */
package com.mivorio.dev660523.app672443;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/** Setting the wallpaper on platforms older than Gingerbread (API 9), where Gallery104580 can't assume a "set as" chooser. */
public final class LegacyWallpaper {
	private LegacyWallpaper() {
	}

	/** Whether this platform's Intent declares the "set as" (ATTACH_DATA) action. */
	public static boolean hasAttachDataSupport() {
		try {
			// Reflection asks the running platform, because a direct use of the constant is
			// inlined when compiling; getField returns a field or throws, never null.
			return Intent.class.getField("ACTION_ATTACH_DATA") != null;
		} catch (NoSuchFieldException e) {
			return false;
		}
	}

	/** The wallpaper picker is the fallback on those older platforms only; later ones set the wallpaper directly. */
	public static boolean hasFallbackPicker() {
		// SDK_INT 8 or lower gives true, and 9 or higher gives false.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;
	}

	public static void openFallbackPicker(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
	}
}
