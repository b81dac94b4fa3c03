/*
 * On a failed lookup, this removes dialog 3, then shows the unable_to_get_track_info text in a
 * long toast with the activity as context.
 */
package com.jalrorex.eltohamy;

import android.widget.Toast;

final class Audioplayer_1612645466_6388bb2fa9_TrackInfoErrorRunnable
implements Runnable {
    final Audioplayer_1612645466_6388bb2fa9 outer;

    Audioplayer_1612645466_6388bb2fa9_TrackInfoErrorRunnable(Audioplayer_1612645466_6388bb2fa9 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
