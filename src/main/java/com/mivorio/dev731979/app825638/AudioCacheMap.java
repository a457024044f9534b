package com.mivorio.dev731979.app825638;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by key, as kept in one cache file of the app's files.
 */
public class AudioCacheMap {
	/**
	 * Told when the file of an item has been deleted, or could not be.
	 */
	public interface DeleteListener {
		void onDelete(String key, String path, boolean wasDeleted);
	}

	// Shared placeholder for "no map"; the service replaces it with a map of its own.
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	// Written by the services' worker threads and read on the main thread.
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	AudioCacheMap.DeleteListener deleteListener;
	/**
	 * Only setStatus calls it, and only on a real change of status.
	 */
	AudioCacheApi.AudioCacheListener listener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads the map that save() wrote to the named file of the app's files; a missing file
	 * throws FileNotFoundException.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(filename))))) {
			// The count comes first, then that many records in the field order save() writes; the
			// two must change together.
			for (int count = in.readInt(); count > 0; count--) {
				// Arguments are evaluated left to right, so the reads follow the constructor's
				// order: key, path, status, keep, progress.
				CacheItem item = new CacheItem(in.readUTF(), in.readUTF(), CacheItem.Status.valueOf(in.readUTF()), in.readBoolean(), in.readInt());
				map.items.put(item.key, item);
			}
		}
		return map;
	}

	void save(Context context, String filename) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			// Writing the snapshot's length keeps the count equal to the records that follow, even
			// while other threads add items.
			CacheItem[] snapshot = items.values().toArray(new CacheItem[0]);
			out.writeInt(snapshot.length);
			for (CacheItem item : snapshot) {
				out.writeUTF(item.key);
				out.writeUTF(item.path);
				out.writeUTF(item.status.name());
				out.writeBoolean(item.keep);
				out.writeInt(item.progress);
			}
		}
	}

	/**
	 * Copies the other map's items into this one; where both hold a key, the other's item wins.
	 */
	void mergeFrom(AudioCacheMap other) {
		// The items are the same objects as in other, not copies, so later changes made through
		// either map show in both.
		items.putAll(other.items);
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			// A setter on an unknown key adds this entry: no path, READY, not kept, zero progress.
			item = new CacheItem(key, "", CacheItem.Status.READY, false, 0);
			items.put(key, item);
		}
		return item;
	}

	boolean contains(String key) {
		return items.containsKey(key);
	}

	CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown key gives a fresh item that is not put in the map, so changes to it are lost.
		return (item != null) ? item : CacheItem.empty();
	}

	String getPath(String key) {
		return getItem(key).path;
	}

	boolean isDownloaded(String key) {
		return getItem(key).status == CacheItem.Status.DOWNLOADED;
	}

	void setStatus(String key, CacheItem.Status status) {
		CacheItem item = obtain(key);
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	}

	void setPath(String key, String path) {
		obtain(key).path = path;
	}

	void setKeep(String key, boolean keep) {
		obtain(key).keep = keep;
	}

	void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	String getCacheDirectory() {
		return new File(MivorioApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
	}

	/**
	 * A file in the cache directory named from the URL; the hash of the URL keeps files of
	 * different URLs with the same name apart.
	 */
	String createTargetPath(String url) {
		// For a URL ending in "/song.mp3" this gives "<hex hash>_song.mp3"; a negative hash shows
		// as eight hex digits, since toHexString is unsigned.
		String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
		return new File(getCacheDirectory(), name).getAbsolutePath();
	}
}
