package com.mivorio.dev731979.app825638;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the activities that the app's screens open.
 */
public final class ActivityLauncher {
	private ActivityLauncher() {
	}

	/**
	 * Starting from an activity rather than the app context needs no FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void start(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}
}
