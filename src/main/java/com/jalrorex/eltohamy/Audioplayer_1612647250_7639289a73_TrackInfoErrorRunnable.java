package com.jalrorex.eltohamy;

import android.widget.Toast;

/**
 * Error path of a track-info lookup: dialog 2 is not shown and no info field changes.
 */
final class Audioplayer_1612647250_7639289a73_TrackInfoErrorRunnable
    implements Runnable
{
    final Audioplayer_1612647250_7639289a73 outer;


    Audioplayer_1612647250_7639289a73_TrackInfoErrorRunnable(Audioplayer_1612647250_7639289a73 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is closed first so the toast is not hidden behind it.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
