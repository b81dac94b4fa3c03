package com.jalrorex.eltohamy;

final class AudioplayerActivity$16
    implements TrackLoader.ItemListener
{

    AudioplayerActivity$16(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void onItemLoaded(TrackInfo2 trackinfo2)
    {
        AudioplayerActivity.access$3300(activity, item, trackinfo2);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // only codes -3 and -1 keep their message
        if (code == -3 || code == -1)
        {
            activity.statusMessage = message;
        }
    }

    final AudioplayerActivity activity;
    final AudioItem item;
}
