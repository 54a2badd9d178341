/*
 * Handles track info for one item: removes dialog 3, ends the request, and fills the activity's
 * info fields from the item's title and url plus the info's artist, album and genre, or empty
 * strings when info is null. Every field is set before setAlertMessage and showDialog(2) run.
 */
package com.nordeto.skilletalbummusic;

final class Audio472457$17 implements TrackInfoCallback {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457$17(Audio472457 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.endRequest();
        this.activity.infoTitle = this.item.title;
        if(info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoGenre = info.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }

        this.activity.infoComment = "";
        this.activity.infoPath = this.item.url;
        this.activity.setDialogTitle();
        this.activity.showTrackInfo = true;
        this.activity.setAlertMessage();
        this.activity.showDialog(2);
    }
}
