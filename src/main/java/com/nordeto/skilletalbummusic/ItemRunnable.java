/*
 * Fills the info fields from the item alone, with empty artist, album, genre and comment, then
 * shows dialog 2. Unlike ItemInfoCallback, it refreshes the info views before the fields and
 * showingTrackInfo are set.
 */
package com.nordeto.skilletalbummusic;

final class ItemRunnable implements Runnable {
	final Audio472459 outer;
	final AudioItem item;

	ItemRunnable(Audio472459 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio472459.clearTrackInfoRequest(this.outer);
		Audio472459.refreshTrackInfoViews(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		Audio472459.applyTrackInfo(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
