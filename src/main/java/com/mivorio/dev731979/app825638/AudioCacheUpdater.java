package com.mivorio.dev731979.app825638;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the item of KEY gets
 * PATH, keep and DOWNLOADED. Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// This service reads AUDIO_CACHE_FILENAME, not the FILENAME extra that the loader and
		// saver use.
		String filename = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.KEY");
		String result = "ERROR";
		try {
			// The map in memory, if that file has one, else the file's own.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				// A file that does not exist yet starts as an empty map, and the save below
				// creates it.
				map = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
			}
			// Path and keep are set before the status, so a listener told of DOWNLOADED already
			// sees them.
			map.setPath(key, intent.getStringExtra("com.mivorio.dev731979.app825638.extra.PATH"));
			map.setKeep(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// The whole map is rewritten, not only the changed item.
			map.save(this, filename);
			result = "SAVED";
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		Intent answer = new Intent("com.mivorio.dev731979.app825638.AudioCacheUpdater.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// All the request's extras go back, KEY and PATH among them.
		answer.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
