package com.nordeto.skilletalbummusic;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and reports the error.
 */
final class Audio472457$19 implements Runnable {
    final Audio472457 this$0;

    Audio472457$19(Audio472457 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
