/*
 * Handles a failed lookup by closing dialog 3 and showing a long toast; the info fields are left
 * as they were.
 */
package com.jalrorex.eltohamy;

import android.widget.Toast;

final class Audioplayer_1612646935_21885bd0cc_TrackInfoErrorRunnable implements Runnable {
    Audioplayer_1612646935_21885bd0cc_TrackInfoErrorRunnable(Audioplayer_1612646935_21885bd0cc main) {
        outer = main;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1612646935_21885bd0cc outer;
}
