package com.mivorio.dev731979.app825638;

/**
 * The audio player's side of the playlist manager: it is told of each playlist loaded or expanded
 * and keeps it. The player itself is not part of this app's code.
 */
public final class AudioService {
	/**
	 * Volatile, so a playlist set on a worker thread is seen by readers on other threads.
	 */
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void playlistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void playlistExpanded(Playlist expanded) {
		// An expanded playlist replaces the loaded one; the last call wins.
		playlist = expanded;
	}
}
