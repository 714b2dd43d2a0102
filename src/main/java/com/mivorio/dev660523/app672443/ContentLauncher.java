/*
 * Static helper that starts the given intent from a given activity and keeps no state.
 */
package com.mivorio.dev660523.app672443;

import android.app.Activity;
import android.content.Intent;

public final class ContentLauncher {
	private ContentLauncher() {
	}

	/** Starts the intent's screen from the given one. */
	public static void launch(Activity from, Intent intent) {
		from.startActivity(intent);
	}
}
