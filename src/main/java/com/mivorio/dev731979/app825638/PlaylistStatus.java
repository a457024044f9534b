package com.mivorio.dev731979.app825638;

/**
 * Where the playlist manager is with the current playlist; stored so other parts can read it.
 */
public enum PlaylistStatus {
	UNKNOWN,
	/**
	 * Loading statuses come first, then expanding and saving.
	 */
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
