/*
 * Ties AlbumScreen to Audio472461_PlaylistManager, reading and setting its static current
 * playlist, and holds the six track strings that fill dialog 2. onTrackResponse passes a
 * LoadResult to AlbumScreen.post with three callback objects made from this screen, two of them
 * also from the track.
 */
package com.nordeto.skilletalbummusic;

import android.content.Intent;

/**
 * Album screen 472461: lists its playlist's tracks and shows a tapped track's tags in dialog 2.
 */
public class Audio472461 extends AlbumScreen {

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackUrl;
	boolean trackInfoShown;
	String loadErrorMessage;

	@Override
	Intent loadIntent(String filename) {
		return Audio472461_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472461_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioItemLoader.Listener loadListener(AudioItem item) {
		return new Audio472461$16(this, item);
	}

	/**
	 * trackTitle becomes the dialog title; the other five become its lines.
	 */
	@Override
	String[] info() {
		return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl};
	}

	void onTrackResponse(AudioItem item, LoadResult response) {
		post(response, new Audio472461$17(this, item), new Audio472461$18(this, item), new Audio472461$19(this));
	}
}
