/*
 * Started by AlbumScreen on each tap with the screen's listener. run opens the url with
 * MediaMetadataRetriever, reads three tags (a missing tag reads as "") and turns them into a
 * LoadResult. code tracks how far the load got, so an exception is reported with the stage where
 * it failed.
 */
package com.nordeto.skilletalbummusic;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's artist, album and genre tags from its url on a thread of its own. A failure is
 * told with onLoadError: code -1 when the source can't be opened, -3 when its tags can't be read.
 * Every load then ends with onLoadResult. Both are called off the main thread.
 */
final class AudioItemLoader extends Thread {

	interface Listener {
		void onLoadResult(LoadResult result);

		void onLoadError(String message, int code);
	}

	private final AudioItem item;
	private final Listener listener;

	AudioItemLoader(AudioItem item, Listener listener) {
		this.item = item;
		this.listener = listener;
	}

	@Override
	public void run() {
		LoadResult result;
		// -1 until the source opens and -3 after it, so the catch reports the stage that failed.
		int code = -1;
		// Released by hand: MediaMetadataRetriever is AutoCloseable only from API 29.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(item.url, new HashMap<String, String>());
			code = -3;
			TrackInfo info = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
			// Empty only when all three tags are missing: artist null, album "X" and genre null
			// still give TAGS_READ.
			result = (info.artist + info.album + info.genre).isEmpty()
					? new LoadResult(LoadResult.NO_TAGS, null)
					: new LoadResult(LoadResult.TAGS_READ, info);
		} catch (RuntimeException e) {
			// String.valueOf turns a null message into "null".
			listener.onLoadError(String.valueOf(e.getMessage()), code);
			result = new LoadResult(LoadResult.FAILED, null);
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing more can be freed
			}
		}
		// Sits outside the try, so it follows onLoadError when a load fails.
		listener.onLoadResult(result);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return (value == null) ? "" : value;
	}
}
