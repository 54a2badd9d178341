package com.nordeto.skilletalbummusic;

/**
 * Fallback that shows the info dialog with only the item's title and url.
 */
final class Audio472457$18 implements Runnable {
    final Audio472457 this$0;
    final AudioItem val$a;

    Audio472457$18(Audio472457 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio472457.access$5300(this.this$0);
        Audio472457.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        // Blanked so fields from an earlier item don't appear.
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$a.url;
        Audio472457.access$5100(this.this$0);
        this.this$0.showTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
