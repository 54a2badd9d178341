/*
 * Runnable that removes dialog 3 on the owning Audio472461 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.nordeto.skilletalbummusic;

import android.widget.Toast;

final class Audio472461$19 implements Runnable
{

	final Audio472461 audio;

	Audio472461$19(final Audio472461 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Dialog 3 is removed first in every path.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
