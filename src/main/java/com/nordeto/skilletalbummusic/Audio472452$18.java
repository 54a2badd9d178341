package com.nordeto.skilletalbummusic;

/**
 * Shows the info dialog with only the item's title and description, leaving every track-info line
 * blank.
 */
final class Audio472452$18 implements Runnable {
	final Audio472452 audio;
	final AudioItem item;
	
	Audio472452$18(final Audio472452 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.endRequest();
		// setAlertMessage runs here before the info fields are set, unlike in the track-info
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
