package com.jalrorex.eltohamy;

import android.widget.Toast;

final class Audioplayer_1612646712_c299b113a4_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1612646712_c299b113a4 this$0;

    Audioplayer_1612646712_c299b113a4_TrackInfoErrorRunnable(Audioplayer_1612646712_c299b113a4 activity) {
        this.this$0 = activity;
    }

    /**
     * Removes dialog 3 and shows a toast; the track fields are left as they were.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
