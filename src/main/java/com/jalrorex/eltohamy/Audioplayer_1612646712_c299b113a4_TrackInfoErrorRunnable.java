/*
 * Handles a failed lookup by closing dialog 3 and showing a long toast. It stops no lookup and
 * leaves the track fields as they were.
 */
package com.jalrorex.eltohamy;

import android.widget.Toast;

final class Audioplayer_1612646712_c299b113a4_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1612646712_c299b113a4 outer;

    Audioplayer_1612646712_c299b113a4_TrackInfoErrorRunnable(Audioplayer_1612646712_c299b113a4 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
