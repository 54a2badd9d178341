/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.nordeto.skilletalbummusic;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio472459 outer;

	TrackInfoErrorRunnable(Audio472459 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
