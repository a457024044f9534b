package com.mivorio.dev731979.app825638;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the screen the app runs on.
 */
public final class ScreenInfo {
	private ScreenInfo() {
	}

	/**
	 * Returns the configuration's screen size class, one of Configuration.SCREENLAYOUT_SIZE_*.
	 */
	public static int getScreenType(Context context) {
		// The mask keeps only the size bits; on a large screen this is SCREENLAYOUT_SIZE_LARGE,
		// whatever the long-screen and direction bits are.
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
}
