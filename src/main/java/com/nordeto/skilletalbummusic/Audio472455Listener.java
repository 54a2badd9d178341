/*
 * Binds one AudioItem to its owner for an AudioItemLoader, so a successful load reaches the
 * owner's onMediaPrepared with that item, and some error messages are stored on the owner.
 */
package com.nordeto.skilletalbummusic;

final class Audio472455Listener implements AudioItemLoader.Listener {

	final Audio472455 owner;
	final AudioItem item;

	Audio472455Listener(Audio472455 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoadResult(LoadResult loadResult) {
		owner.onMediaPrepared(item, loadResult);
	}

	// Only the messages of error codes -3 and -1 are kept
	@Override
	public final void onLoadError(String message, int nError) {
		if (nError == -3 || nError == -1) {
			owner.errorMessage = message;
		}
	}

}
