package com.jalrorex.eltohamy;

/**
 * Listener created for a single audio item, which passes its loaded track back to the activity.
 */
final class Audioplayer_1612646075_2f0796711d_TrackLoaderListener implements TrackLoader.ItemListener {
    final Audioplayer_1612646075_2f0796711d this$0;
    final AudioItem val$item;

    Audioplayer_1612646075_2f0796711d_TrackLoaderListener(Audioplayer_1612646075_2f0796711d activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackinfo2)
    {
        this$0.handleTrackInfoResult(val$item, trackinfo2);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 replace the status message; every other code is ignored here.
        if (code == -3 || code == -1)
        {
            this$0.statusMessage = message;
        }
    }
}
