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
		// Same steps as the track-info callback but with no info, so artist, album, genre and
		// comment are always blank.
		audio.removeDialog(3);
		Audio472461.access$5300(audio);
		Audio472461.access$5500(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackUrl = item.url;
		Audio472461.access$5100(audio);
		audio.trackInfoShown = true;
		audio.showDialog(2);
	}
}
