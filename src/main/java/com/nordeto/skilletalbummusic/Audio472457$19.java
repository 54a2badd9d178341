/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string instead of any
 * track details.
 */
package com.nordeto.skilletalbummusic;

import android.widget.Toast;

final class Audio472457$19 implements Runnable {
    final Audio472457 activity;

    Audio472457$19(Audio472457 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
