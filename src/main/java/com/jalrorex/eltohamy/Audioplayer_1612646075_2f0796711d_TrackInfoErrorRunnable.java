/*
 * Reports a failed track-info lookup by closing dialog 3 and showing a long toast, leaving the
 * track fields as they were.
 */
package com.jalrorex.eltohamy;

import android.widget.Toast;

final class Audioplayer_1612646075_2f0796711d_TrackInfoErrorRunnable
    implements Runnable
{

    final Audioplayer_1612646075_2f0796711d outer;

    Audioplayer_1612646075_2f0796711d_TrackInfoErrorRunnable(Audioplayer_1612646075_2f0796711d activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The activity serves as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
