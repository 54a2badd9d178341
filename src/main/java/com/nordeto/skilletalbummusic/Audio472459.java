/*
 * Ties AlbumScreen to Audio472459_PlaylistManager through static helpers that take the screen as
 * outer. handleLoadResult routes a load result through post to ItemInfoCallback, ItemRunnable and
 * TrackInfoErrorRunnable. clearTrackInfoRequest ends the request and closes the progress dialog.
 * applyTrackInfo and refreshTrackInfoViews both rewrite dialog 2 from info().
 */
package com.nordeto.skilletalbummusic;

import android.content.Intent;

/**
 * Album screen 472459: lists its playlist's tracks and shows a tapped track's tags in dialog 2.
 */
public class Audio472459 extends AlbumScreen {

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean showingTrackInfo;
	String errorMessage;

	@Override
	Intent loadIntent(String filename) {
		return Audio472459_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472459_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioItemLoader.Listener loadListener(AudioItem item) {
		return new ItemResultListener(this, item);
	}

	/**
	 * The order is fixed by AlbumScreen: the title first, then the five message lines.
	 */
	@Override
	String[] info() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
	}

	static void handleLoadResult(Audio472459 outer, AudioItem item, LoadResult result) {
		outer.post(result, new ItemInfoCallback(outer, item), new ItemRunnable(outer, item),
				new TrackInfoErrorRunnable(outer));
	}

	static void clearTrackInfoRequest(Audio472459 outer) {
		outer.endRequest();
	}

	static void applyTrackInfo(Audio472459 outer) {
		outer.writeInfo();
	}

	static void refreshTrackInfoViews(Audio472459 outer) {
		outer.writeInfo();
	}
}
