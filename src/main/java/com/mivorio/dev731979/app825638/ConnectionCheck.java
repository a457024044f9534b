/*
 * Asks the system connectivity service for the active network through the stored application
 * context. This needs no context argument, but it relies on MivorioApplication.onCreate having
 * stored that context.
 */
package com.mivorio.dev731979.app825638;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public final class ConnectionCheck {
	private ConnectionCheck() {
	}

	public static boolean isOnline() {
		ConnectivityManager manager = (ConnectivityManager)MivorioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// A null network, meaning none is active, counts as offline.
		return network != null && network.isConnected();
	}
}
