package com.jalrorex.eltohamy;

import android.widget.Toast;

final class Audioplayer_1612647771_2623afb7bc_TrackInfoErrorRunnable
    implements Runnable
{

    Audioplayer_1612647771_2623afb7bc_TrackInfoErrorRunnable(Audioplayer_1612647771_2623afb7bc activity)
    {
        outer = activity;
    }

	/**
	 * Closes dialog 3 and shows a long toast saying the track info could not be
	 * retrieved.
	 */
	@Override
    public final void run()
    {
        outer.removeDialog(3);
        // The activity serves as the toast's Context. LENGTH_LONG keeps the message up longer than
        // LENGTH_SHORT would.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1612647771_2623afb7bc outer;
}
