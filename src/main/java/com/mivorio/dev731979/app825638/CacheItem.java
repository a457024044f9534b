package com.mivorio.dev731979.app825638;

/**
 * One entry of the audio cache: the file downloaded from a URL (its key).
 */
public class CacheItem {
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public final String key;
	/**
	 * Empty until a path is set.
	 */
	public String path;
	public Status status;
	// Kept items are the downloaded ones the user wants to keep; deleting clears it.
	public boolean keep;
	public int progress;

	CacheItem(String key, String path, Status status, boolean keep, int progress) {
		this.key = key;
		this.path = path;
		this.status = status;
		this.keep = keep;
		this.progress = progress;
	}

	/**
	 * A new object on every call, so changing it never reaches a map or another caller.
	 */
	public static CacheItem empty() {
		return new CacheItem("", "", Status.READY, false, 0);
	}
}
