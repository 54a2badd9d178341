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

	@Override
	String[] info() {
		return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl};
	}

	static void access$3300(Audio472461 activity, AudioItem item, LoadResult result) {
		activity.post(result, new Audio472461$17(activity, item), new Audio472461$18(activity, item),
				new Audio472461$19(activity));
	}

	/** Ends the pending request. */
	static void access$5300(Audio472461 activity) {
		activity.endRequest();
	}

	/** Writes the info fields into dialog 2. */
	static void access$5100(Audio472461 activity) {
		activity.writeInfo();
	}

	/** Writes the info fields into dialog 2. */
	static void access$5500(Audio472461 activity) {
		activity.writeInfo();
	}
}
