/*
 * Ties AlbumScreen to Audio472455_PlaylistManager and adds playback of the tapped track.
 * onMediaPrepared routes a load result through post to three callback objects. stopProgress and
 * updateTrackInfoViews pass straight through to endRequest and writeInfo. startPlayback plays
 * AlbumScreen's selected track in one MediaPlayer, which onDestroy releases.
 */
package com.nordeto.skilletalbummusic;

import android.content.Intent;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Album screen 472455: lists its playlist's tracks, shows a tapped track's tags in dialog 2 and
 * plays the track.
 */
public class Audio472455 extends AlbumScreen {

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoExtra;
	String infoDescription;
	boolean infoPending;
	String errorMessage;
	MediaPlayer player;

	@Override
	Intent loadIntent(String filename) {
		return Audio472455_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472455_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioItemLoader.Listener loadListener(AudioItem item) {
		return new Audio472455Listener(this, item);
	}

	@Override
	String[] info() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoExtra, infoDescription};
	}

	void onMediaPrepared(AudioItem item, LoadResult loadResult) {
		post(loadResult, new Audio472455TrackInfoCallback(this, item),
				new Audio472455LoadRunnable(this, item), new Audio472455UnableToastRunnable(this));
	}

	void stopProgress() {
		endRequest();
	}

	void updateTrackInfoViews() {
		writeInfo();
	}

	/** Plays the selected track, in place of the one playing. */
	void startPlayback() {
		if (player != null) {
			// The old player is released first, so at most one plays.
			player.release();
		}
		player = new MediaPlayer();
		// prepareAsync returns at once, and playback starts in this listener once the source is
		// ready, keeping the main thread free.
		player.setOnPreparedListener(MediaPlayer::start);
		try {
			player.setDataSource(selected.url);
			player.prepareAsync();
		} catch (IOException e) {
			// A bad source only logs; the new player stays unprepared and nothing plays.
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Released before super, so the player doesn't outlive the screen.
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}
}
