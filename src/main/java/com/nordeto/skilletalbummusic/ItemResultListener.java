/*
 * Passes load results to Audio472459.handleLoadResult. On an error, it stores the message on outer
 * only for status -1 or -3 and ignores any other status.
 */
package com.nordeto.skilletalbummusic;

final class ItemResultListener implements AudioItemLoader.Listener {
	final Audio472459 outer;
	final AudioItem item;

	ItemResultListener(Audio472459 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoadError(String message, int status) {
		switch (status) {
		case -1:
		case -3: {
			this.outer.errorMessage = message;
			break;
		}
		}
	}

	@Override
	public final void onLoadResult(LoadResult result) {
		Audio472459.handleLoadResult(this.outer, this.item, result);
	}
}
