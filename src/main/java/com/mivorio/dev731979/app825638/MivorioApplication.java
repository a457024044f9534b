package com.mivorio.dev731979.app825638;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application; keeps its context for code that has none of its own.
 */
public class MivorioApplication extends Application {
	private static Context appContext;

	public static Context getAppContext() {
		// Null until onCreate has run.
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}
}
