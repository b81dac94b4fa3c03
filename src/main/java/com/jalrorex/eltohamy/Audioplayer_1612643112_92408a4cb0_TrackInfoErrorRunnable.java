/*
 * Runs when a track-info lookup fails: it removes dialog 3, then shows the
 * unable_to_get_track_info text in a long toast.
 */
package com.jalrorex.eltohamy;

import android.widget.Toast;

final class Audioplayer_1612643112_92408a4cb0_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1612643112_92408a4cb0 outer;


    Audioplayer_1612643112_92408a4cb0_TrackInfoErrorRunnable(Audioplayer_1612643112_92408a4cb0 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
