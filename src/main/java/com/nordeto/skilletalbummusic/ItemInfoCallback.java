/*
 * Fills Audio472459's info fields from the item and the returned TrackInfo, then removes dialog 3
 * and shows dialog 2 with showingTrackInfo set.
 */
package com.nordeto.skilletalbummusic;

final class ItemInfoCallback implements TrackInfoCallback {
	final Audio472459 outer;
	final AudioItem item;

	ItemInfoCallback(Audio472459 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		Audio472459.clearTrackInfoRequest(this.outer);
		this.outer.infoTitle = this.item.title;
		// With no info, the artist, album and genre fields become empty strings; the title and
		// description always come from the item.
		if (info != null) {
			this.outer.infoArtist = info.artist;
			this.outer.infoAlbum = info.album;
			this.outer.infoGenre = info.genre;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		// The fields must be set before applyTrackInfo and the view refresh read them.
		Audio472459.applyTrackInfo(this.outer);
		this.outer.showingTrackInfo = true;
		Audio472459.refreshTrackInfoViews(this.outer);
		this.outer.showDialog(2);
	}
}
