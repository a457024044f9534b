package com.mivorio.dev731979.app825638;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteListener {
		void onComplete(boolean wasDeleted);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; File.delete returns false rather than throwing when it
		// fails.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// Runs on the main thread; the listener must not be null.
		listener.onComplete(deleted);
	}
}
