/*
 * The field is volatile, so a playlist stored from one thread is seen by reads on other threads.
 */
package com.nordeto.skilletalbummusic;

/**
 * Told by the playlist managers of each playlist they load fresh or expand; it keeps the last
 * one.
 */
public class AudioService {

	private static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
