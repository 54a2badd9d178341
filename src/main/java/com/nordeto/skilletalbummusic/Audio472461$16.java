/*
 * Listener for one AudioItem's load: passes a result with that item to the owning Audio472461's
 * onTrackResponse, and stores an error message on it only for error codes -3 and -1.
 */
package com.nordeto.skilletalbummusic;

final class Audio472461$16 implements AudioItemLoader.Listener
{

	final Audio472461 audio;
	final AudioItem item;

	Audio472461$16(final Audio472461 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoadResult(final LoadResult loadResult)
	{
		audio.onTrackResponse(item, loadResult);
	}

	@Override
	public final void onLoadError(final String msg, final int errorCode)
	{
		// Any other error code is dropped and loadErrorMessage keeps its previous value.
		if (errorCode != -3 && errorCode != -1)
		{
			return;
		}
		audio.loadErrorMessage = msg;
	}
}
