/*
 * Each request is handled on the IntentService's single worker thread, one after another. The
 * outcome goes back only as a local broadcast within the app, with the file name echoed so a
 * receiver can tell which request it answers.
 */
package com.mivorio.dev731979.app825638;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file, registers its map with AudioCacheService under the file's name, and
 * answers LOADED, FILE_NOT_FOUND or ERROR, passing on the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FILENAME");
		// Stays ERROR for any IOException other than a missing file. FileNotFoundException has to
		// be caught first because it is a subclass of IOException.
		String result = "ERROR";
		try {
			// The map is registered only when the whole read succeeds, so a failed read leaves
			// nothing registered under the name.
			AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// The action ends with the outcome, for example "...AudioCacheLoader.broadcast.LOADED", so
		// a receiver can filter for one result.
		Intent answer = new Intent("com.mivorio.dev731979.app825638.AudioCacheLoader.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra("com.mivorio.dev731979.app825638.extra.FILENAME", filename);
		// A request without the flag is answered with false.
		answer.putExtra("com.mivorio.dev731979.app825638.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev731979.app825638.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
