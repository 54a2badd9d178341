package com.nordeto.skilletalbummusic;

/**
 * Opens the info dialog with only the item's title and description; every track-info line is blank.
 */
final class Audio471013$18 implements Runnable {
	final Audio471013 audio;
	final AudioItem item;
	
	Audio471013$18(final Audio471013 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.endRequest();
		// Here setAlertMessage runs before the info fields are assigned, unlike in the track-info
		// listener.
		audio.setAlertMessage();
		audio.infoTitle = item.title;
		audio.infoPrimary = "";
		audio.infoSecondary = "";
		audio.infoExtra = "";
		audio.infoNote = "";
		audio.infoDetails = item.description;
		audio.setDialogTitle();
		audio.showingInfo = true;
		audio.showDialog(2);
	}
}
