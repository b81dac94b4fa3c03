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
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1612644567_026c727afe activity;
}
