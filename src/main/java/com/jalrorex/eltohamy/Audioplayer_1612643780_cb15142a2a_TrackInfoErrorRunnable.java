/*
 * On a failed track-info lookup, this removes dialog 3, then shows the unable_to_get_track_info
 * text in a long toast, using the activity as the context.
 */
package com.jalrorex.eltohamy;

import android.widget.Toast;

final class Audioplayer_1612643780_cb15142a2a_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1612643780_cb15142a2a activity;

    Audioplayer_1612643780_cb15142a2a_TrackInfoErrorRunnable(Audioplayer_1612643780_cb15142a2a activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
