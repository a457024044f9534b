/*
 * Exercises the audio cache services under Robolectric against a local HTTP server that each test
 * starts afresh. AudioCacheService takes DOWNLOAD, DELETE, SAVE_CACHE and LOAD_CACHE intents and
 * asks for helper services (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater).
 * Robolectric only records those start requests, so the tests run each helper themselves through
 * startNext, in the order the requests were made. A receiver registered in setUp collects every
 * listed broadcast into one list, and await runs the main looper until the wanted one arrives. The
 * server's paths pick the case under test: an HTML page that is refused, a 404, or a transfer that
 * is held until released.
 */
package com.mivorio.dev731979.app825638;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of every action and extra name used here; find and action add it in front of a short
	 * suffix.
	 */
	static final String P = "com.mivorio.dev731979.app825638.";
	static final String FROM_URI = P + "extra.FROM_URI";
	static final String TO_PATH = P + "extra.TO_PATH";
	static final String FILENAME = P + "extra.FILENAME";
	/**
	 * Suffixes of every broadcast the shared receiver records, prefixed with P in setUp; a
	 * broadcast left out of this list never reaches broadcasts, so find returns null for it.
	 */
	static final String[] ACTIONS = {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED",
			"AudioCache.broadcast.ERROR", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
			"AudioCache.broadcast.LOADED", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED", "AudioCacheUpdater.broadcast.SAVED"};

	/**
	 * Body of every non-HTML response; setUp fills it with 7s so a downloaded file can be compared
	 * byte for byte.
	 */
	private final byte[] song = new byte[6000];
	/**
	 * Counted down on the server thread when a "/slow" request arrives, so a test can wait until
	 * the transfer is really running before it cancels it.
	 */
	private final CountDownLatch slowRequested = new CountDownLatch(1);
	/**
	 * Holds each "/slow" response for up to 10 seconds; a test or tearDown counts it down to let
	 * the response go on.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	/**
	 * Filled on the main looper by the receiver from setUp; tests clear it so that find and await
	 * see only later broadcasts.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Application app;
	private HttpServer server;
	private String base;

	/**
	 * LocalBroadcastManager keeps one instance per process; each test has an application of its
	 * own, so it gets a new one without the receivers of the services of earlier tests.
	 */
	static void resetLocalBroadcasts() throws ReflectiveOperationException {
		// Nulling the static instance makes the next getInstance build a fresh manager bound to
		// the current application.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Before
	public void setUp() throws Exception {
		// This has to run before the receiver below is registered, or that receiver would be lost
		// with the old instance.
		resetLocalBroadcasts();
		Arrays.fill(song, (byte)7);
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// For example, "/page.html" gets "<html></html>" as text/html, which the downloader
			// refuses, while "/song.mp3" or "/gone.mp3" gets the song as audio/mpeg.
			byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : song;
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Any path starting with "/slow" signals that it has arrived, then blocks until it is
			// released or 10 seconds pass, whichever comes first.
			if (path.startsWith("/slow")) {
				slowRequested.countDown();
				try {
					slowRelease.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException e) {
					// Restores the interrupt flag so the server thread can still see that it was
					// interrupted.
					Thread.currentThread().interrupt();
				}
			}
			// "/gone" paths still send the song body, but with status 404, so only the status can
			// make the download fail.
			exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		app = RuntimeEnvironment.getApplication();
		String[] actions = ACTIONS.clone();
		// Overwrites the clone in place, so "AudioCache.broadcast.SAVED" becomes P +
		// "AudioCache.broadcast.SAVED" and so on for each entry.
		Arrays.setAll(actions, i -> P + ACTIONS[i]);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter(actions));
	}

	@After
	public void tearDown() {
		// Releases any handler still blocked on a "/slow" request before the server is stopped.
		slowRelease.countDown();
		server.stop(0);
	}

	static IntentFilter filter(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// An intent matches only if each of its categories is in the filter, so broadcasts that
		// carry CATEGORY_DEFAULT would be missed without this.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/** Runs the main looper until a broadcast with the action has come, and returns it. */
	Intent await(String action) throws InterruptedException {
		// GalleryTest.await idles the looper with 10 ms sleeps so that broadcasts sent from
		// download threads get delivered; if none arrives in about five seconds, its assertion
		// fails.
		GalleryTest.await(() -> find(action) != null);
		return find(action);
	}

	/**
	 * Returns the first match in arrival order, so an earlier broadcast with the same action wins
	 * until broadcasts is cleared.
	 */
	Intent find(String action) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(P + action)) return intent;
		}
		return null;
	}

	/** Starts the next service the app asked for, as Android would. */
	<T extends Service> ServiceController<T> startNext(Class<T> type) {
		// Pops the oldest recorded start request; the class check fails the test if the app asked
		// for services in an order other than the test expects.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	static Intent action(String action) {
		return new Intent(P + "AudioCache.action." + action);
	}

	/**
	 * onBind hands out a ServiceBinder, and its service is the same object the controller holds,
	 * so calls on it change the state the intents act on.
	 */
	static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent());
		return binder.getService();
	}

	ServiceController<AudioCacheService> cacheService() {
		// The service is created but not started; tests deliver intents through withIntent and
		// startCommand themselves.
		return Robolectric.buildService(AudioCacheService.class).create();
	}

	/** Downloads url through the DOWNLOAD action and FileDownloader, into the current cache. */
	void download(ServiceController<AudioCacheService> cache, String url) throws Exception {
		// A DOWNLOAD with a URL makes the cache request a FileDownloader, which is then run;
		// DOWNLOADED is the cache's answer once the transfer has ended.
		cache.withIntent(action("DOWNLOAD").putExtra(FROM_URI, url)).startCommand(0, 2);
		startNext(FileDownloader.class);
		await("AudioCache.broadcast.DOWNLOADED");
	}

	@Test
	public void downloadFetchesIntoCacheAndSavesCurrentFile() throws Exception {
		ServiceController<AudioCacheService> cache = cacheService();
		AudioCacheService service = bind(cache);
		// Setting the current file queues a loader request, which must be taken with startNext
		// before the download, so that startNext sees requests in the order it expects.
		service.setCurrentFile("download.cache", false);
		startNext(AudioCacheLoader.class);
		final String[] notified = new String[1];
		// Records the text of the download notification at each PROGRESS broadcast; after the
		// download it should hold the cached file's name.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
				notified[0] = shadowOf(manager).getNotification(R.id.audio_download_notification).extras.getString(NotificationCompat.EXTRA_TEXT);
			}
		}, filter(P + "FileDownloader.broadcast.PROGRESS"));

		String url = base + "song.mp3";
		download(cache, url);
		CacheItem item = service.getItem(url);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.keep);
		assertArrayEquals(song, Files.readAllBytes(new File(item.path).toPath()));
		// Downloads land under files/audio_cache in the app's private storage.
		assertTrue(item.path.startsWith(new File(app.getFilesDir(), "audio_cache").getPath()));
		assertEquals(new File(item.path).getName(), notified[0]);
		assertEquals(url, await("AudioCache.broadcast.DOWNLOADING").getStringExtra(FROM_URI));
		assertEquals(item.path, find("AudioCache.broadcast.DOWNLOADED").getStringExtra(TO_PATH));
		assertEquals(url, find("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.FILE"));

		// Once the download ends, the cache asks for a save of its current file, and SAVED names
		// that file.
		startNext(AudioCacheSaver.class);
		assertEquals("download.cache", await("AudioCache.broadcast.SAVED").getStringExtra(FILENAME));
		// Loading the saved file from disk shows that the DOWNLOADED status was written out, not
		// just held in memory.
		assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheMap.load(app, "download.cache").getItem(url).status);
	}

	@Test
	public void refusedContentTypeErrorStatusAndMissingParametersGiveErrors() throws Exception {
		ServiceController<AudioCacheService> cache = cacheService();
		String url = base + "page.html";
		// Three failures in turn: a refused content type, a 404 status, and a start with no target
		// path.
		cache.withIntent(action("DOWNLOAD").putExtra(FROM_URI, url)).startCommand(0, 2);
		startNext(FileDownloader.class);
		String message = await("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
		assertTrue(message.contains("text/html"));
		// The cache passes the downloader's error message on in its own ERROR broadcast, under
		// extra.FILE.
		assertEquals(message, await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
		assertEquals(CacheItem.Status.ERROR, cache.get().getItem(url).status);
		assertFalse(new File(cache.get().getItemPath(url)).exists());

		// Cleared because find returns the first match, and an ERROR broadcast is already in the
		// list.
		broadcasts.clear();
		File target = new File(app.getFilesDir(), "gone.mp3");
		// Started directly, without the cache, with an explicit target path that must not exist
		// after the failure.
		Robolectric.buildService(FileDownloader.class).create()
				.withIntent(new Intent().putExtra(FROM_URI, base + "gone.mp3").putExtra(TO_PATH, target.getPath())).startCommand(0, 1);
		assertTrue(await("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
		assertFalse(target.exists());

		broadcasts.clear();
		Robolectric.buildService(FileDownloader.class).create().withIntent(new Intent().putExtra(FROM_URI, base + "song.mp3")).startCommand(0, 1);
		assertEquals(app.getString(R.string.error_invalid_parameters), await("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		String url = base + "slow.mp3";
		File target = new File(app.getFilesDir(), "slow.mp3");
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create()
				.withIntent(new Intent().putExtra(FROM_URI, url).putExtra(TO_PATH, target.getPath())).startCommand(0, 1);
		// Cancelling only after the server has seen the request makes it hit a transfer that is
		// running.
		assertTrue(slowRequested.await(5, TimeUnit.SECONDS));
		downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(FROM_URI, url)).startCommand(0, 2);
		// Lets the held response go on so the transfer can notice the cancel and stop.
		slowRelease.countDown();
		// One answer, once the transfer has stopped, with the download's own extras.
		assertEquals(target.getPath(), await("FileDownloader.broadcast.CANCELLED").getStringExtra(TO_PATH));
		assertEquals(url, find("FileDownloader.broadcast.CANCELLED").getStringExtra(FROM_URI));
		// Exactly one CANCELLED broadcast must come, even though both the cancel and the stopped
		// transfer could answer.
		assertEquals(1, broadcasts.stream().filter(i -> i.getAction().endsWith("CANCELLED")).count());
		assertFalse(target.exists());
	}

	@Test
	public void downloadOfCachedFileAnswersAlreadyInCacheAndLaterDownloadsStillSave() throws Exception {
		ServiceController<AudioCacheService> cache = cacheService();
		bind(cache).setCurrentFile("hit.cache", false);
		startNext(AudioCacheLoader.class);
		String url = base + "song.mp3";
		download(cache, url);
		startNext(AudioCacheSaver.class);
		await("AudioCache.broadcast.SAVED");
		// A second DOWNLOAD of the same URL starts no transfer; it answers with the cached path
		// and leaves the item READY.
		cache.withIntent(action("DOWNLOAD").putExtra(FROM_URI, url)).startCommand(0, 3);
		assertEquals(cache.get().getItemPath(url), await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(TO_PATH));
		assertEquals(CacheItem.Status.READY, cache.get().getItem(url).status);
		// A DOWNLOAD with no FROM_URI extra.
		cache.withIntent(action("DOWNLOAD")).startCommand(0, 4);

		// Neither the cache hit nor the download with no URL counts as an active download.
		broadcasts.clear();
		download(cache, base + "new.mp3");
		startNext(AudioCacheSaver.class);
		assertEquals("hit.cache", await("AudioCache.broadcast.SAVED").getStringExtra(FILENAME));
		// The save after the new download and the stopped foreground state show that the two
		// earlier requests left no download counted as running.
		assertTrue(shadowOf(cache.get()).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndIsRefusedForUnknownKeysAndOffline() throws Exception {
		ServiceController<AudioCacheService> cache = cacheService();
		AudioCacheService service = bind(cache);
		String url = base + "song.mp3";
		download(cache, url);
		String path = service.getItemPath(url);
		cache.withIntent(action("DELETE").putExtra(FROM_URI, url)).startCommand(0, 3);
		assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(TO_PATH));
		assertFalse(new File(path).exists());
		// After a delete the item stays in the map, with keep cleared and status READY.
		assertFalse(service.getItem(url).keep);
		assertEquals(CacheItem.Status.READY, service.getItem(url).status);
		// A key that was never cached is refused.
		assertFalse(service.deleteItem(base + "other.mp3"));

		// A delete that ends after its service is destroyed is still reported.
		ServiceController<AudioCacheService> destroyed = cacheService();
		broadcasts.clear();
		download(destroyed, url);
		assertTrue(bind(destroyed).deleteItem(url));
		destroyed.destroy();
		assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(TO_PATH));

		// With no active network, both delete and download are refused at once.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.deleteItem(url));
		assertFalse(service.downloadItem(url));
	}

	@Test
	public void saveWritesTheMapAndSetCurrentFileLoadsItKeepingNewEntries() throws Exception {
		AudioCacheService first = bind(cacheService());
		first.setItemStatus("kept", CacheItem.Status.DOWNLOADED);
		first.setItemKeep("kept", true);
		// Calls onStartCommand directly instead of using the controller; the service still asks
		// for a saver to be started.
		first.onStartCommand(action("SAVE_CACHE").putExtra(FILENAME, "saved.cache"), 0, 1);
		ServiceController<AudioCacheSaver> saver = startNext(AudioCacheSaver.class);
		// The saver runs in the foreground, with a notification on the "audio_cache" channel.
		assertEquals("audio_cache", shadowOf(saver.get()).getLastForegroundNotification().getChannelId());
		assertEquals("saved.cache", await("AudioCache.broadcast.SAVED").getStringExtra(FILENAME));

		AudioCacheService.putCacheMap("saved.cache", null);
		AudioCacheService second = bind(cacheService());
		second.setCurrentFile("saved.cache", false);
		// Set before the loader runs; the loaded map must keep this entry next to the saved ones.
		second.setItemProgress("meanwhile", 40);
		startNext(AudioCacheLoader.class);
		assertEquals("saved.cache", await("AudioCache.broadcast.LOADED").getStringExtra(FILENAME));
		assertTrue(second.isItemDownloaded("kept"));
		assertTrue(second.getItem("kept").keep);
		assertEquals(40, second.getItem("meanwhile").progress);

		broadcasts.clear();
		// A file that does not exist makes the load end with an ERROR broadcast.
		second.onStartCommand(action("LOAD_CACHE").putExtra(FILENAME, "missing.cache"), 0, 2);
		startNext(AudioCacheLoader.class);
		await("AudioCache.broadcast.ERROR");

		// A load of the file being saved starts only once the save has ended.
		second.onStartCommand(action("SAVE_CACHE"), 0, 3);
		second.onStartCommand(action("LOAD_CACHE"), 0, 4);
		startNext(AudioCacheSaver.class);
		// While the save of the same file is running, no loader has been requested yet; it is
		// requested only after SAVED.
		assertNull(shadowOf(app).peekNextStartedService());
		await("AudioCache.broadcast.SAVED");
		startNext(AudioCacheLoader.class);
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
		ServiceController<AudioCacheService> cache = cacheService();
		AudioCacheService service = bind(cache);
		service.setCurrentFile("first.cache", false);
		startNext(AudioCacheLoader.class);
		String url = base + "song.mp3";
		cache.withIntent(action("DOWNLOAD").putExtra(FROM_URI, url)).startCommand(0, 2);
		// Takes the FileDownloader request without running it, so the current file can be changed
		// first.
		Intent download = shadowOf(app).getNextStartedService();
		service.setCurrentFile("second.cache", false);
		startNext(AudioCacheLoader.class);
		// The download ends after the current file has become "second.cache", so the result must
		// be written into "first.cache" by the updater.
		Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
		// The updater is requested from the download thread, so the looper is run until the
		// request shows up.
		GalleryTest.await(() -> shadowOf(app).peekNextStartedService() != null);
		ServiceController<AudioCacheUpdater> updater = startNext(AudioCacheUpdater.class);
		Intent saved = await("AudioCacheUpdater.broadcast.SAVED");
		assertEquals(url, saved.getStringExtra(P + "extra.KEY"));
		assertEquals("audio_cache", shadowOf(updater.get()).getLastForegroundNotification().getChannelId());
		// The updater uses its own notification id, not the download notification's.
		assertNotEquals(R.id.audio_download_notification, shadowOf(updater.get()).getLastForegroundNotificationId());
		CacheItem item = AudioCacheMap.load(app, "first.cache").getItem(url);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertEquals(saved.getStringExtra(P + "extra.PATH"), item.path);
		// The download is not recorded in the current map, "second.cache".
		assertFalse(service.isItemCached(url));
	}

	@Test
	public void boundApiReadsAndChangesTheCurrentMap() {
		AudioCacheService api = bind(cacheService());
		assertFalse(api.isItemCached("key"));
		api.setItemStatus("key", CacheItem.Status.DOWNLOADED);
		api.setItemKeep("key", true);
		api.setItemProgress("key", 75);
		assertTrue(api.isItemCached("key"));
		assertTrue(api.isItemDownloaded("key"));
		CacheItem item = api.getItem("key");
		assertTrue(item.keep);
		assertEquals(75, item.progress);
		// An item that has no file gives an empty path.
		assertEquals("", api.getItemPath("key"));
		// Runs the main looper so that the STATUS_CHANGE broadcast from setItemStatus is
		// delivered.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("DOWNLOADED", find("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
		assertNull(find("AudioCache.broadcast.ERROR"));
	}
}
