// Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the ad layout empty.
package com.mivorio.dev660523.app672443;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
	private AdLoader() {
	}

	public static void loadAd(Activity activity, LinearLayout adLayout) {
	}
}
