package com.mivorio.dev731979.app825638;

/**
 * What a bound client of the audio cache can ask of it, through ServiceBinder.
 */
public interface AudioCacheApi {
	/**
	 * Told when an item of the cache changes status.
	 */
	interface AudioCacheListener {
		/**
		 * AudioCacheMap calls this only when setStatus changes an item's status, never when the
		 * same status is set again.
		 */
		void onStatusChanged(String key, CacheItem.Status status);
	}

	void setItemKeep(String key, boolean keep);

	void setItemStatus(String key, CacheItem.Status status);

	void setItemProgress(String key, int progress);

	boolean downloadItem(String key);

	boolean deleteItem(String key);

	CacheItem getItem(String key);

	boolean isItemDownloaded(String key);

	boolean isItemCached(String key);

	String getItemPath(String key);
}
