package com.mivorio.dev731979.app825638;

import android.content.Context;

import java.io.Serializable;

/**
 * The photo viewer's settings, read from resources and carried in each page's arguments.
 */
public class ViewerConfig implements Serializable {
	/**
	 * Only an int, so the config serializes into page arguments as is.
	 */
	final int backgroundColor;

	private ViewerConfig(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public static ViewerConfig load(Context context) {
		// A null theme resolves the color with no theme attributes.
		return new ViewerConfig(context.getResources().getColor(R.color.photo_viewer_background, null));
	}
}
