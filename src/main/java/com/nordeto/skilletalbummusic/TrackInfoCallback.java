/*
 * Has a single method, so a callback can be written as a lambda.
 */
package com.nordeto.skilletalbummusic;

/**
 * Gets the tags read from a track; a screen's callback shows them in its info dialog.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
