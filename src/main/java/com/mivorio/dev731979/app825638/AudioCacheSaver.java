/*
 * Runs as a foreground service while it writes: each start command posts the shared notification
 * before the request is queued for the worker thread. The map must already be registered with
 * AudioCacheService under the file name, because the saver never loads one itself.
 */
package com.mivorio.dev731979.app825638;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the audio cache's foreground services.
	 */
	static Notification foregroundNotification(Context context) {
		// AudioCacheUpdater shows this same notification on the "audio_cache" channel. It is
		// ongoing, so the user cannot swipe it away while the service runs.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before super queues the intent, so the service is in the foreground before any
		// write starts.
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		// A name with no registered map is answered with ERROR, and its file is left as it was.
		if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The action ends with SAVED or ERROR, for example "...AudioCacheSaver.broadcast.SAVED".
		Intent answer = new Intent("com.mivorio.dev731979.app825638.AudioCacheSaver.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra("com.mivorio.dev731979.app825638.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
