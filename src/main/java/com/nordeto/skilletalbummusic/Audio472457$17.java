package com.nordeto.skilletalbummusic;

/**
 * Fills the activity's info fields for one item, then shows the info dialog.
 */
final class Audio472457$17 implements TrackInfoCallback {
    final Audio472457 this$0;
    final AudioItem val$a;

    Audio472457$17(Audio472457 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio472457.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        // Without info, artist, album and genre are blanked so values from a previous item don't
        // carry over.
        if(info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoGenre = info.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }

        // Always cleared. No comment value is shown.
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$a.url;
        Audio472457.access$5100(this.this$0);
        this.this$0.showTrackInfo = true;
        Audio472457.access$5500(this.this$0);
        // Opened last, after every field is set, so the dialog is built from the new values.
        this.this$0.showDialog(2);
    }
}
