/*
 * Reports a failed track-info lookup: dialog 3 is removed first, then the unable_to_get_track_info
 * text appears in a long toast over the activity.
 */
package com.jalrorex.eltohamy;

import android.widget.Toast;

final class Audioplayer_1612644567_026c727afe_TrackInfoErrorRunnable
    implements Runnable
{

    Audioplayer_1612644567_026c727afe_TrackInfoErrorRunnable(Audioplayer_1612644567_026c727afe audioplayerActivity)
    {
        activity = audioplayerActivity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1612644567_026c727afe activity;
}
