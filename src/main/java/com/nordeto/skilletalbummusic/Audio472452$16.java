/*
 * Forwards an item's load result to its Audio472452 activity. On a load error with code -3 or -1
 * it keeps the message in lastErrorMessage, and it ignores other codes.
 */
package com.nordeto.skilletalbummusic;

final class Audio472452$16 implements AudioItemLoader.Listener {
	final Audio472452 audio;
	final AudioItem item;
	
	Audio472452$16(final Audio472452 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoadResult(final LoadResult response) {
		audio.onTrackResponse(item, response);
	}
	
	@Override
	public final void onLoadError(final String message,
			final int code) {
		switch (code) {
		case -3:
		case -1:
			audio.lastErrorMessage = message;
			break;
		default:
			break;
		}
	}
}
