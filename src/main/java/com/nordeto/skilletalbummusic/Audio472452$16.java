package com.nordeto.skilletalbummusic;

/**
 * Passes the result of a track request back to its Audio472452 owner.
 */
final class Audio472452$16 implements DataRequest.ResultListener {
	final Audio472452 audio;
	final AudioItem item;
	
	Audio472452$16(final Audio472452 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResponse(final ResponseData response) {
		audio.onTrackResponse(item, response);
	}
	
	@Override
	public final void onError(final String paramString,
			final int paramInt) {
		// Only codes -3 and -1 are stored in lastErrorMessage; all other codes are ignored.
		switch (paramInt) {
		case -3:
		case -1:
			audio.lastErrorMessage = paramString;
			break;
		default:
			break;
		}
	}
}
