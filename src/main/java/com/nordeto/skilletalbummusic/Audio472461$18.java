/*
 * Runnable that removes dialog 3, ends the request and shows dialog 2 for an AudioItem with only
 * its title and URL.
 */
package com.nordeto.skilletalbummusic;

final class Audio472461$18 implements Runnable
{

	final Audio472461 audio;
	final AudioItem item;

	Audio472461$18(final Audio472461 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.endRequest();
		// Here setAlertMessage runs before the track fields are assigned.
		audio.setAlertMessage();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackUrl = item.url;
		audio.setDialogTitle();
		audio.trackInfoShown = true;
		audio.showDialog(2);
	}
}
