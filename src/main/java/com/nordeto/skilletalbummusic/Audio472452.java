/*
 * Ties AlbumScreen to Audio472452_PlaylistManager, reading and setting that manager's static
 * current playlist, and holds the six info strings behind dialog 2. onTrackResponse passes a
 * LoadResult to AlbumScreen.post with three callback objects made from this screen, two of them
 * also from the track.
 */
package com.nordeto.skilletalbummusic;

import android.content.Intent;

/**
 * Album screen 472452: lists its playlist's tracks and shows a tapped track's tags in dialog 2.
 */
public class Audio472452 extends AlbumScreen {

	String infoTitle;
	String infoPrimary;
	String infoSecondary;
	String infoExtra;
	String infoNote;
	String infoDetails;
	boolean showingInfo;
	String lastErrorMessage;

	@Override
	Intent loadIntent(String filename) {
		return Audio472452_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472452_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioItemLoader.Listener loadListener(AudioItem item) {
		return new Audio472452$16(this, item);
	}

	/**
	 * The order is fixed by AlbumScreen: the title first, then the five message lines.
	 */
	@Override
	String[] info() {
		return new String[] {infoTitle, infoPrimary, infoSecondary, infoExtra, infoNote, infoDetails};
	}

	void onTrackResponse(AudioItem item, LoadResult response) {
		post(response, new Audio472452$17(this, item), new Audio472452$18(this, item), new Audio472452$19(this));
	}
}
