package com.mivorio.dev731979.app825638;

import android.app.WallpaperManager;

/**
 * Tells whether this device lets apps set the wallpaper.
 */
public final class WallpaperRestrictions {
	private WallpaperRestrictions() {
	}

	/**
	 * True when WallpaperManager says wallpapers are not supported or not allowed.
	 */
	public static boolean isWallpaperDisabled() {
		// Uses the application context, so no activity is needed; either refusal disables
		// wallpapers.
		WallpaperManager manager = WallpaperManager.getInstance(MivorioApplication.getAppContext());
		return !manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed();
	}
}
