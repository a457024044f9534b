package com.mivorio.dev731979.app825638;

import android.app.Activity;
import android.content.Intent;

/**
 * The ways this device offers to set a wallpaper.
 */
public final class WallpaperSupport {
	private WallpaperSupport() {
	}

	/**
	 * The "set as" chooser (ACTION_ATTACH_DATA) is the app's way of setting a wallpaper.
	 */
	public static boolean usesSetAsChooser() {
		// Always true, so callers always take the chooser path.
		return true;
	}

	/**
	 * True when an app handles the system's set-wallpaper picker.
	 */
	public static boolean hasAlternateSetter() {
		// Null when no activity handles ACTION_SET_WALLPAPER.
		return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(MivorioApplication.getAppContext().getPackageManager()) != null;
	}

	/**
	 * Call only after hasAlternateSetter is true: startActivity throws ActivityNotFoundException
	 * when nothing resolves.
	 */
	public static void openAlternateSetter(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
	}
}
