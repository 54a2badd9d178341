/*
 * Handles the track-info reply for one item. It closes dialog 3, ends the pending request, fills
 * the activity's info fields and then shows dialog 2.
 */
package com.nordeto.skilletalbummusic;

final class Audio471013$17 implements TrackInfoCallback {
	final Audio471013 audio;
	final AudioItem item;
	
	Audio471013$17(final Audio471013 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.endRequest();
		audio.infoTitle = item.title;
		// A null reply still opens the dialog, with the artist, album and genre lines left blank.
		if (trackInfo != null) {
			audio.infoPrimary = trackInfo.artist;
			audio.infoSecondary = trackInfo.album;
			audio.infoExtra = trackInfo.genre;
			
		} else {
			audio.infoPrimary = "";
			audio.infoSecondary = "";
			audio.infoExtra = "";
		}
		audio.infoNote = "";
		audio.infoDetails = item.description;
		audio.setDialogTitle();
		audio.showingInfo = true;
		audio.setAlertMessage();
		
		audio.showDialog(2);
	}
}
