/*
 * Callback that removes dialog 3, ends the request, fills the owning Audio472461's track fields
 * from the item and a TrackInfo, then shows dialog 2.
 */
package com.nordeto.skilletalbummusic;

final class Audio472461$17 implements TrackInfoCallback
{

	final Audio472461 audio;
	final AudioItem item;

	Audio472461$17(final Audio472461 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.endRequest();
		audio.trackTitle = item.title;
		// A null TrackInfo leaves artist, album and genre as empty strings, so the dialog still
		// shows the item's title and URL.
		if (trackInfo != null)
		{
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackGenre = trackInfo.genre;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackUrl = item.url;
		// setDialogTitle and setAlertMessage run only after every track field is assigned.
		audio.setDialogTitle();
		audio.trackInfoShown = true;
		audio.setAlertMessage();
		audio.showDialog(2);
	}
}
