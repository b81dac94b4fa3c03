package com.jalrorex.eltohamy;

import android.widget.Toast;

final class AudioplayerActivity$19
    implements Runnable
{

    AudioplayerActivity$19(AudioplayerActivity audioplayerActivity)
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

    final AudioplayerActivity activity;
}
