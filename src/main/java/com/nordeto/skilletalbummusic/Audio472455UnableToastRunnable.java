package com.nordeto.skilletalbummusic;

import android.widget.Toast;

/**
 * Dismisses the waiting dialog and reports that the track info could not be read.
 */
final class Audio472455UnableToastRunnable implements Runnable {
	
	final Audio472455 owner;
	
	Audio472455UnableToastRunnable(Audio472455 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		// The owner serves as the Context. stopProgress is not called here, unlike the other
		// callbacks.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
