/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info text,
 * using the owner as the toast's context.
 */
package com.jalrorex.eltohamy;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable {

    final Audioplayer_1612644232_8573c8102f owner;

    TrackInfoErrorRunnable(Audioplayer_1612644232_8573c8102f own) {
       owner = own;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
