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

	@Override
	String[] info() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath};
	}

	static void access$3300(Audio472457 activity, AudioItem item, LoadResult result) {
		activity.post(result, new Audio472457$17(activity, item), new Audio472457$18(activity, item),
				new Audio472457$19(activity));
	}

	/** Ends the pending request. */
	static void access$5300(Audio472457 activity) {
		activity.endRequest();
	}

	/** Writes the info fields into dialog 2. */
	static void access$5100(Audio472457 activity) {
		activity.writeInfo();
	}

	/** Writes the info fields into dialog 2. */
	static void access$5500(Audio472457 activity) {
		activity.writeInfo();
	}
}
