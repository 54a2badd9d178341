/*
 * Holds a playlist in memory and moves it between an app-private binary file and the album's
 * resource arrays. PlaylistLoader writes the fields and tracks with DataOutputStream in a fixed
 * order and reads them back in the same order, so save and load must change together.
 * PlaylistExpander fills tracks from parallel arrays, and build then copies its four extra fields
 * onto the result. Both nested classes keep volatile flags that another thread may set or read
 * while they run, and both check for cancellation between tracks.
 */
package com.nordeto.skilletalbummusic;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, its tracks, and the four fields an expansion carries over from the
 * current playlist. PlaylistLoader keeps it in an app-private file; PlaylistExpander builds it from
 * the album's string arrays.
 */
public class Playlist {

	public String id;
	public String name;
	public String description;
	public String author;
	public String category;
	public String artwork;
	/**
	 * The list reference is final but the list is mutable; the loader and the expander add to it
	 * directly.
	 */
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * PlaylistLoader() reads a playlist file, PlaylistLoader(playlist) writes one. The file holds
	 * the time it was saved, the playlist's fields and its tracks. A playlist manager sets state to
	 * CANCELLED from the main thread; a load checks it before each step and stops there.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { IDLE, READING, WRITING, DONE, ERROR, CANCELLED }

		/**
		 * Volatile so that a CANCELLED written on the main thread is seen by the loading thread at
		 * its next check.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/** Milliseconds at which the file was saved. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when the file is missing and IOException when it can't be
		 * read. Returns early, with isCancelled() true, once state is CANCELLED.
		 */
		public void load(Context context, String filename) throws IOException {
			// Cancelled before starting: returns without opening the file and without touching
			// timestamp or playlist.
			if (!step(LoaderState.READING)) {
				return;
			}
			// File layout: a long save time, six nullable strings (id, name, description, author,
			// category, artwork), an int track count, then four nullable strings per track.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(
					context.openFileInput(filename)))) {
				long savedAt = in.readLong();
				String id = readString(in);
				Playlist read = new Playlist(id, readString(in));
				read.description = readString(in);
				read.author = readString(in);
				read.category = readString(in);
				read.artwork = readString(in);
				for (int count = in.readInt(); count > 0; count--) {
					// Stops mid-file without assigning timestamp or playlist, so the previous
					// values stay in place.
					if (state == LoaderState.CANCELLED) {
						return;
					}
					AudioItem item = new AudioItem();
					item.title = readString(in);
					item.url = readString(in);
					item.description = readString(in);
					item.trackType = readString(in);
					read.tracks.add(item);
				}
				// Assigned only after every track was read, so a failed or cancelled load never
				// exposes a half-read playlist.
				timestamp = savedAt;
				playlist = read;
				step(LoaderState.DONE);
			} catch (IOException e) {
				// step leaves CANCELLED in place, so a load cancelled just before failing reports
				// isCancelled rather than hasError; the exception is rethrown either way.
				step(LoaderState.ERROR);
				throw e;
			}
		}

		/** The playlist that load read (the context is not needed: load read it all). */
		public Playlist toPlaylist(Context context) {
			// Null from a loader built without a playlist until one load completes.
			return playlist;
		}

		/**
		 * Writes the playlist with the current time. A save always runs to its end, so no file is
		 * left half written.
		 */
		public void save(Context context, String filename) throws IOException {
			// Set directly rather than through step, so a save runs even when state is CANCELLED
			// and replaces that state.
			state = LoaderState.WRITING;
			long savedAt = System.currentTimeMillis();
			// try-with-resources closes the stream, flushing its buffer, before the catch runs, so
			// a failed flush also ends in ERROR.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				out.writeLong(savedAt);
				writeString(out, playlist.id);
				writeString(out, playlist.name);
				writeString(out, playlist.description);
				writeString(out, playlist.author);
				writeString(out, playlist.category);
				writeString(out, playlist.artwork);
				// The count is written ahead of the tracks so that load knows how many groups of
				// four strings follow.
				out.writeInt(playlist.tracks.size());
				for (AudioItem item : playlist.tracks) {
					writeString(out, item.title);
					writeString(out, item.url);
					writeString(out, item.description);
					writeString(out, item.trackType);
				}
			} catch (IOException e) {
				state = LoaderState.ERROR;
				throw e;
			}
			// Reached only after the stream closed without error.
			timestamp = savedAt;
			state = LoaderState.DONE;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasError() {
			return state == LoaderState.ERROR;
		}

		public boolean isReading() {
			return state == LoaderState.READING;
		}

		public boolean isWriting() {
			return state == LoaderState.WRITING;
		}

		/** Moves on to next unless cancelled. */
		private boolean step(LoaderState next) {
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		private static String readString(DataInputStream in) throws IOException {
			// A false flag stands for null; a true flag is followed by the string in modified
			// UTF-8.
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static void writeString(DataOutputStream out, String value) throws IOException {
			// The flag lets null fields survive the round trip. writeUTF throws
			// UTFDataFormatException, an IOException, for a string over 65535 encoded bytes.
			out.writeBoolean(value != null);
			if (value != null) {
				out.writeUTF(value);
			}
		}
	}

	/**
	 * Builds a playlist with one track for each entry of the album's arrays. cancel() may come
	 * from the main thread; expand checks it before each track.
	 */
	public static class PlaylistExpander {

		public String description;
		public String author;
		public String category;
		public String artwork;
		private final Playlist playlist;
		/**
		 * pending stays true from construction until expand starts; running is true only while
		 * expand's loop runs.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		/**
		 * The arrays are parallel: files.length sets the number of tracks, and the other three
		 * must be at least that long or indexing throws.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			pending = false;
			running = true;
			// A cancel stops before the next track and leaves the tracks already added in the
			// playlist.
			for (int i = 0; (i < files.length) && !cancelled; i++) {
				AudioItem item = new AudioItem();
				item.url = files[i];
				item.title = titles[i];
				item.description = descriptions[i];
				item.trackType = trackTypes[i];
				playlist.tracks.add(item);
			}
			// Cleared even after a cancel. Returning this lets build be chained onto expand.
			running = false;
			return this;
		}

		public Playlist build() {
			// Copies the four fields on every call and returns the same Playlist, so calling build
			// again changes a playlist already handed out.
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.artwork = artwork;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return pending;
		}
	}
}
