/*
 * Plain holder whose title AlbumScreen lists and whose url AudioItemLoader and Audio472455 open.
 */
package com.nordeto.skilletalbummusic;

/**
 * One track of a playlist, filled from the album's four string arrays: the file's url, its title,
 * its description and its track type (a MIME type such as "audio/mpeg").
 */
public class AudioItem {
	public String title;
	public String url;
	public String description;
	public String trackType;
}
