/*
 * Immutable: the constructor sets the three tags once, and callers read the fields directly.
 */
package com.nordeto.skilletalbummusic;

/**
 * The tags AudioItemLoader read from a track; a tag the track lacks is "".
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;

	TrackInfo(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
