/*
 * Fills the owner's track info fields for one item when track info arrives, using empty strings
 * for artist, album and genre if none is given, then refreshes the views, marks the info pending,
 * starts playback and shows dialog 2.
 */
package com.nordeto.skilletalbummusic;

final class Audio472455TrackInfoCallback implements TrackInfoCallback {
	
	final Audio472455 owner;
	final AudioItem item;

	Audio472455TrackInfoCallback(Audio472455 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.stopProgress();
		owner.infoTitle = item.title;
		if (trackinfo != null) {
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoGenre = trackinfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoExtra = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.infoPending = true;
		owner.startPlayback();
		owner.showDialog(2);
	}
}
