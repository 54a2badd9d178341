package com.nordeto.skilletalbummusic;

/**
 * Shows the track info dialog for an item without any extra track details.
 */
final class Audio472455LoadRunnable implements Runnable {
	
	final Audio472455 owner;
	final AudioItem item;
	
	Audio472455LoadRunnable(Audio472455 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopProgress();
		// Unlike Audio472455TrackInfoCallback, playback starts here before the info fields and
		// views are updated.
		owner.startPlayback();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoExtra = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.infoPending = true;
		owner.showDialog(2);
	}
	
}
