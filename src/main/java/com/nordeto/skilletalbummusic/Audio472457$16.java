package com.nordeto.skilletalbummusic;

/**
 * Forwards a load result for one item to the activity.
 */
final class Audio472457$16 implements AudioItemLoader.Listener {
    final Audio472457 this$0;
    final AudioItem val$a;

    Audio472457$16(Audio472457 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void onLoadResult(LoadResult result) {
        Audio472457.access$3300(this.this$0, this.val$a, result);
    }

    @Override
    public final void onLoadError(String message, int code) {
        // Only codes -3 and -1 keep their message. All other codes are ignored.
        if((code == -3) || (code == -1)) {
            this.this$0.statusMessage = message;
        }
    }
}
