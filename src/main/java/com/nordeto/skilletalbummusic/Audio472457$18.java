/*
 * Removes dialog 3 and ends the request, then sets every info field (artist, album, genre and
 * comment empty) and showTrackInfo before showing dialog 2. Unlike the TrackInfoCallback handler,
 * setAlertMessage runs here before those fields are assigned.
 */
package com.nordeto.skilletalbummusic;

/**
 * Fallback that shows the info dialog with only the item's title and url.
 */
final class Audio472457$18 implements Runnable {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457$18(Audio472457 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.endRequest();
        this.activity.setAlertMessage();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.url;
        this.activity.setDialogTitle();
        this.activity.showTrackInfo = true;
        this.activity.showDialog(2);
    }
}
