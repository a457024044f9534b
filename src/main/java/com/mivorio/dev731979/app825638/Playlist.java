package com.mivorio.dev731979.app825638;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, metadata and tracks in order.
 */
public class Playlist {
	public static final class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	public final String id;
	public final String name;
	public final String author;
	public final String album;
	public final String genre;
	public final String artwork;
	public final List<Track> tracks;

	Playlist(String id, String name, String author, String album, String genre, String artwork, List<Track> tracks) {
		this.id = id;
		this.name = name;
		this.author = author;
		this.album = album;
		this.genre = genre;
		this.artwork = artwork;
		// This is a read-only view of the given list, not a copy; PlaylistExpander passes one of
		// its own.
		this.tracks = Collections.unmodifiableList(tracks);
	}

	/**
	 * The playlist that a PlaylistFile has read.
	 */
	public Playlist(PlaylistFile file, Context context) {
		// The file must hold a playlist, from a finished read or its constructor; its track list
		// is shared, not copied.
		this(file.content.id, file.content.name, file.content.author, file.content.album, file.content.genre, file.content.artwork, file.content.tracks);
	}

	private static String orEmpty(String value) {
		// writeUTF throws NullPointerException on null, so null fields are stored as empty strings
		// and read back that way.
		return (value != null) ? value : "";
	}

	/**
	 * A playlist as stored in a file of the app's files, with the time it was written.
	 */
	public static class PlaylistFile {
		public enum FileState {
			PENDING, WRITING, WRITTEN, CANCELLED, FAILED
		}

		// Set from another thread to cancel a read in progress.
		public volatile FileState state = FileState.PENDING;
		public long timestamp;
		private Playlist content;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			content = playlist;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * Reads the named file of the app's files; a missing file throws FileNotFoundException.
		 * A read that is cancelled stops before its next track and leaves no playlist.
		 */
		public void read(Context context, String filename) throws IOException {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				// The reads mirror write(): timestamp, six strings, the track count, then four
				// strings per track.
				timestamp = in.readLong();
				String id = in.readUTF();
				String name = in.readUTF();
				String author = in.readUTF();
				String album = in.readUTF();
				String genre = in.readUTF();
				String artwork = in.readUTF();
				List<Track> tracks = new ArrayList<>();
				for (int count = in.readInt(); count > 0; count--) {
					// A cancelled read returns without a playlist and leaves the state at
					// CANCELLED.
					if (isCancelled()) {
						return;
					}
					tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				content = new Playlist(id, name, author, album, genre, artwork, tracks);
			}
			catch (IOException e) {
				// A failure during a cancelled read keeps CANCELLED rather than turning it into
				// FAILED.
				if (!isCancelled()) {
					state = FileState.FAILED;
				}
				throw e;
			}
		}

		/**
		 * Writes the playlist with the current time as the file's timestamp.
		 */
		public void write(DataOutputStream out) throws IOException {
			// The object's timestamp is updated as well, so it matches the file it writes.
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			out.writeUTF(orEmpty(content.id));
			out.writeUTF(orEmpty(content.name));
			out.writeUTF(orEmpty(content.author));
			out.writeUTF(orEmpty(content.album));
			out.writeUTF(orEmpty(content.genre));
			out.writeUTF(orEmpty(content.artwork));
			out.writeInt(content.tracks.size());
			for (Track track : content.tracks) {
				// Each string must encode to at most 65535 bytes, or writeUTF throws
				// UTFDataFormatException.
				out.writeUTF(orEmpty(track.file));
				out.writeUTF(orEmpty(track.title));
				out.writeUTF(orEmpty(track.description));
				out.writeUTF(orEmpty(track.type));
			}
		}
	}

	/**
	 * Builds a new playlist with the id and name of another from resource arrays of tracks.
	 */
	public static class PlaylistExpander {
		public enum ExpandState {
			PENDING, RUNNING, DONE, CANCELLED
		}

		public volatile ExpandState state = ExpandState.PENDING;
		public String author;
		public String album;
		public String genre;
		public String artwork;
		private final String id;
		private final String name;
		private final List<Track> tracks = new ArrayList<>();

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds a track for each file; the other arrays hold its title, description and type at
		 * the same index.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// The other arrays need at least files.length entries, or this throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++) {
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * Returns the new playlist, or null when the expansion has been cancelled.
		 */
		public synchronized Playlist build() {
			// build and cancel hold the same lock, so a cancel never lands halfway through a
			// build; a later cancel still sets CANCELLED.
			if (isCancelled()) {
				return null;
			}
			state = ExpandState.RUNNING;
			// Copied, so tracks added later do not change a playlist already built.
			Playlist playlist = new Playlist(id, name, author, album, genre, artwork, new ArrayList<>(tracks));
			state = ExpandState.DONE;
			return playlist;
		}

		public synchronized void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}
}
