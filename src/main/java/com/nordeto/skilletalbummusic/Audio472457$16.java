/*
 * Forwards an AudioItemLoader result for one item to the activity's onTrackResponse; on error it
 * keeps the message as the activity's status message only for codes -3 and -1, ignoring other
 * codes.
 */
package com.nordeto.skilletalbummusic;

final class Audio472457$16 implements AudioItemLoader.Listener {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457$16(Audio472457 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoadResult(LoadResult result) {
        this.activity.onTrackResponse(this.item, result);
    }

    @Override
    public final void onLoadError(String message, int code) {
        if((code == -3) || (code == -1)) {
            this.activity.statusMessage = message;
        }
    }
}
