/*
 * Ties AlbumScreen to Audio472457_PlaylistManager, whose load intent comes from newLoadIntent, and
 * holds the six info strings behind dialog 2. onTrackResponse sends a LoadResult through
 * AlbumScreen.post to three callback objects built around this screen, two of them also around the
 * track.
 */
package com.nordeto.skilletalbummusic;

import android.content.Intent;

/**
 * Album screen 472457: lists its playlist's tracks and shows a tapped track's tags in dialog 2.
 */
public class Audio472457 extends AlbumScreen {

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	boolean showTrackInfo;
	String statusMessage;

	@Override
	Intent loadIntent(String filename) {
		return Audio472457_PlaylistManager.newLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472457_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioItemLoader.Listener loadListener(AudioItem item) {
		return new Audio472457$16(this, item);
	}

	/**
	 * Index 0 becomes the dialog title; indexes 1 to 5 become its lines.
	 */
	@Override
	String[] info() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath};
	}

	void onTrackResponse(AudioItem item, LoadResult response) {
		post(response, new Audio472457$17(this, item), new Audio472457$18(this, item), new Audio472457$19(this));
	}
}
