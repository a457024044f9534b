/*
 * Tests the playlist manager service by starting it with action intents under Robolectric and
 * checking the local broadcast it answers with, the status it stores, and the current playlist it
 * shares with AudioService. setUp records every answer of the five watched broadcast actions in
 * arrival order and seeds a two-track playlist as current. run builds a fresh service, hands it
 * each intent in order, and returns the first answer that arrives after the call. The cancel test
 * uses a subclass whose worker is held inside its first string-array read.
 */
package com.mivorio.dev731979.app825638;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	static final String ACTION = "com.mivorio.dev731979.app825638.Audio356112.PlaylistManager.action.";
	static final String BROADCAST = "com.mivorio.dev731979.app825638.Audio356112.PlaylistManager.broadcast.";
	static final String EXTRA = "com.mivorio.dev731979.app825638.PlaylistManager.extra.";

	/**
	 * Filled only by the receiver from setUp; run reads its size before starting so it can pick
	 * out the first new answer.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() throws Exception {
		AudioCacheTest.resetLocalBroadcasts();
		app = RuntimeEnvironment.getApplication();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, AudioCacheTest.filter(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED",
				BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR"));
		// Seeded so that SAVE and EXPAND have a playlist to work on; tests set it to null to reach
		// their failure answers.
		Audio356112_PlaylistManager.setCurrentPlaylist(playlist());
	}

	/**
	 * Builds a new instance on each call, so the save/load test can compare the loaded playlist
	 * against an untouched copy.
	 */
	static Playlist playlist() {
		return new Playlist("list-1", "Evening", "Author", "Album", "Genre", "art.png",
				Arrays.asList(new Playlist.Track("a.mp3", "A", "Track A", "audio"), new Playlist.Track("b.mp3", "B", "Track B", "audio")));
	}

	/** Hands the intents to a new manager, as startService would, and waits for its next answer. */
	Intent run(Intent... intents) throws InterruptedException {
		// Answers are appended, so index `answered` is the first answer to these intents even when
		// more follow, such as an expand's later PLAYLIST_SAVED.
		int answered = broadcasts.size();
		// A new service per call keeps a CANCEL from one run out of the next; intents passed to
		// one call share a service.
		ServiceController<Audio356112_PlaylistManager> manager = Robolectric.buildService(Audio356112_PlaylistManager.class).create();
		for (Intent intent : intents) {
			manager.withIntent(intent).startCommand(0, 1);
		}
		GalleryTest.await(() -> broadcasts.size() > answered);
		return broadcasts.get(answered);
	}

	static Intent intent(String action, String filename) {
		return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", filename);
	}

	Intent expandIntent() {
		// The filename is null here; the four extras name string-array resources that supply the
		// tracks.
		return intent("EXPAND", null)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio356112_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio356112_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio356112_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio356112_track_types);
	}

	PlaylistStatus status() {
		return Audio356112_PlaylistManager.readStatus(app);
	}

	@Test
	public void loadGivesFreshPlaylistOrTellsWhyNot() throws Exception {
		// Saved first so that the load below has a file to read.
		run(intent("SAVE", "evening.playlist"));
		// Cleared so that a current playlist after the load can only have come from the file.
		Audio356112_PlaylistManager.setCurrentPlaylist(null);
		Intent loaded = run(Audio356112_PlaylistManager.buildLoadIntent(app, "evening.playlist"));
		assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
		assertEquals("evening.playlist", loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals("list-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals("list-1", Audio356112_PlaylistManager.getCurrentPlaylist().id);
		assertSame(Audio356112_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

		Intent missing = run(Audio356112_PlaylistManager.buildLoadIntent(app, "missing.playlist"));
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		// An empty name gives ERROR, not PLAYLIST_NOT_LOADED as a missing file does.
		Intent unnamed = run(Audio356112_PlaylistManager.buildLoadIntent(app, ""));
		assertEquals(BROADCAST + "ERROR", unnamed.getAction());
		assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));

		// After 5 ms the saved file is older than the 1 ms maximum age passed below, so the load
		// answers STALE.
		Thread.sleep(5);
		Intent stale = run(intent("LOAD", "evening.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandBuildsTracksFromArraysAndSavesWhenAsked() throws Exception {
		Intent expanded = run(expandIntent().putExtra(EXTRA + "FILENAME", "expanded.playlist").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals(BROADCAST + "PLAYLIST_EXPANDED", expanded.getAction());
		assertEquals("list-1", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = Audio356112_PlaylistManager.getCurrentPlaylist();
		// Name and album are kept from the seeded playlist, while the tracks come from the arrays,
		// the second becoming track_2.mp3.
		assertEquals("Evening", playlist.name);
		assertEquals("Album", playlist.album);
		assertEquals(2, playlist.tracks.size());
		assertEquals("track_2.mp3", playlist.tracks.get(1).file);
		assertEquals("Second track", playlist.tracks.get(1).title);
		assertSame(playlist, AudioService.playlist);
		// Each test starts with an empty list, so the answers are the expand at index 0 and the
		// save at index 1.
		GalleryTest.await(() -> broadcasts.size() == 2);
		assertEquals(BROADCAST + "PLAYLIST_SAVED", broadcasts.get(1).getAction());
		assertEquals(PlaylistStatus.SAVED, status());

		Audio356112_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("ERROR_EXPANDING", run(expandIntent()).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveAndLoadGiveBackTheSamePlaylistAndSaveNeedsNameAndPlaylist() throws Exception {
		Intent saved = run(intent("SAVE", "same.playlist"));
		assertEquals(BROADCAST + "PLAYLIST_SAVED", saved.getAction());
		assertEquals(PlaylistStatus.SAVED, status());
		run(Audio356112_PlaylistManager.buildLoadIntent(app, "same.playlist"));
		Playlist original = playlist();
		Playlist loaded = Audio356112_PlaylistManager.getCurrentPlaylist();
		assertEquals(Arrays.asList(original.id, original.name, original.author, original.album, original.genre, original.artwork),
				Arrays.asList(loaded.id, loaded.name, loaded.author, loaded.album, loaded.genre, loaded.artwork));
		for (int i = 0; i < original.tracks.size(); i++) {
			Playlist.Track a = original.tracks.get(i);
			Playlist.Track b = loaded.tracks.get(i);
			assertEquals(Arrays.asList(a.file, a.title, a.description, a.type), Arrays.asList(b.file, b.title, b.description, b.type));
		}
		assertEquals(original.tracks.size(), loaded.tracks.size());

		assertEquals("ERROR_SAVING", run(intent("SAVE", "")).getStringExtra(EXTRA + "STATUS"));
		Audio356112_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("ERROR_SAVING", run(intent("SAVE", "none.playlist")).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelMarksLaterLoadAndExpandOfTheSameServiceCancelled() throws Exception {
		run(intent("SAVE", "cancel.playlist"));
		// The cancel reaches this service before the load does, so the load answers
		// CANCELLED_LOADING instead of loading.
		Intent load = run(new Intent(ACTION + "CANCEL"), Audio356112_PlaylistManager.buildLoadIntent(app, "cancel.playlist"));
		assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));
		Intent expand = run(new Intent(ACTION + "CANCEL"), expandIntent());
		assertEquals("CANCELLED_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));
		// The stored status stays the cancellation once the expand intent is done.
		Thread.sleep(100);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

		// A cancel that comes while the expander reads its arrays is answered once, as cancelled.
		broadcasts.clear();
		Playlist current = Audio356112_PlaylistManager.getCurrentPlaylist();
		ServiceController<HeldManager> held = Robolectric.buildService(HeldManager.class).create();
		held.withIntent(expandIntent()).startCommand(0, 1);
		// Returns once the worker is blocked inside getStringArray, so the cancel below arrives
		// during the expansion.
		assertTrue(HeldManager.reading.await(5, TimeUnit.SECONDS));
		held.withIntent(new Intent(ACTION + "CANCEL")).startCommand(0, 2);
		HeldManager.release.countDown();
		GalleryTest.await(() -> broadcasts.size() == 1);
		// The pause and the main-looper idle let a late second answer arrive before the count is
		// checked.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, broadcasts.size());
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		// A cancelled expansion leaves the same playlist instance current.
		assertSame(current, Audio356112_PlaylistManager.getCurrentPlaylist());
	}

	/** A manager whose worker waits inside the expansion's first array read until released. */
	public static class HeldManager extends Audio356112_PlaylistManager {
		/**
		 * Both latches are static and never reset: after the first release, later getStringArray
		 * calls count down again harmlessly and do not block.
		 */
		static final CountDownLatch reading = new CountDownLatch(1);
		static final CountDownLatch release = new CountDownLatch(1);

		@Override
		public Resources getResources() {
			Resources resources = super.getResources();
			// Built from the same assets, metrics and configuration, so only getStringArray
			// behaves differently.
			return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					reading.countDown();
					try {
						// The wait is bounded, so without a release the read still goes on after
						// five seconds.
						release.await(5, TimeUnit.SECONDS);
					}
					catch (InterruptedException e) {
						// Restores the interrupt flag that catching the exception cleared.
						Thread.currentThread().interrupt();
					}
					return super.getStringArray(id);
				}
			};
		}
	}

	@Test
	public void statusQueriesReflectTheStoredStatus() {
		// Preferences file and key under which the status is stored as the enum constant's name.
		String[] prefs = {"com.mivorio.dev731979.app825638.Audio356112.PlaylistManager", "STATUS"};
		// Nothing has been stored yet, so the status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status());
		for (PlaylistStatus stored : PlaylistStatus.values()) {
			app.getSharedPreferences(prefs[0], Context.MODE_PRIVATE).edit().putString(prefs[1], stored.name()).commit();
			assertEquals(stored, status());
			// EXPANDING makes all three queries true; LOADING makes only the first true and SAVING
			// only the third.
			assertEquals(stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING, Audio356112_PlaylistManager.isLoadingOrExpanding(app));
			assertEquals(stored == PlaylistStatus.EXPANDING, Audio356112_PlaylistManager.isExpanding(app));
			assertEquals(stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING, Audio356112_PlaylistManager.isSavingOrExpanding(app));
		}
	}
}
