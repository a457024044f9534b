package com.mivorio.dev731979.app825638;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
public final class FileFetcher {
	/**
	 * Follows a transfer: told the length first, then the bytes read after every chunk.
	 */
	public interface TransferListener {
		int getChunkSize();

		/**
		 * Returns true to stop the transfer.
		 */
		boolean onProgress(long bytesRead);

		void setTotalBytes(long totalBytes);
	}

	private FileFetcher() {
	}

	/**
	 * Fetches url into file. An error status or a content type listed in unacceptableMimeTypes
	 * throws IOException; a failed or stopped transfer leaves no file.
	 */
	public static void fetch(String url, File file, String accept, Collection<String> unacceptableMimeTypes, TransferListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		try {
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// This sends the request, so the Accept header has to be set before it.
			int status = connection.getResponseCode();
			// Statuses below 400, redirects included, go on to the transfer.
			if (status >= 400) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// "Audio/MPEG; charset=x" becomes "audio/mpeg", so unacceptableMimeTypes must list
				// lower-case types.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + url);
				}
			}
			// An unknown length, which is -1, is reported as 0.
			listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
				byte[] buffer = new byte[8192];
				long bytesRead = 0;
				long bytesReported = 0;
				int count;
				while (!stopped && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytesRead += count;
					// The chunk size is asked on every read; with 8192-byte reads and a 65536-byte
					// chunk, progress comes about every eighth read.
					if (bytesRead - bytesReported >= listener.getChunkSize()) {
						bytesReported = bytesRead;
						stopped = listener.onProgress(bytesRead);
					}
				}
				// The last, partial chunk is reported too.
				if (!stopped && bytesRead > bytesReported) {
					stopped = listener.onProgress(bytesRead);
				}
			}
			catch (IOException e) {
				// The partial file is removed before the error goes on.
				file.delete();
				throw e;
			}
			if (stopped) {
				// The streams are closed by now, so the file is deleted only after it has been
				// fully released.
				file.delete();
			}
		}
		finally {
			connection.disconnect();
		}
	}
}
