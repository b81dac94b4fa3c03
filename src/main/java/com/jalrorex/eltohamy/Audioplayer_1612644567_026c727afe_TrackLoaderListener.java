/*
 * Ties one item to a track loader run: a loaded result is passed with that item to
 * handleTrackInfoResult, and some status messages are stored in statusMessage.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612644567_026c727afe_TrackLoaderListener
    implements TrackLoader.ItemListener
{

    Audioplayer_1612644567_026c727afe_TrackLoaderListener(Audioplayer_1612644567_026c727afe audioplayerActivity, AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackData result)
    {
        activity.handleTrackInfoResult(item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // only codes -3 and -1 keep their message
        if (code == -3 || code == -1)
        {
            // For example, onStatus("x", -2) changes nothing, while onStatus("y", -1) sets
            // statusMessage to "y".
            activity.statusMessage = message;
        }
    }

    final Audioplayer_1612644567_026c727afe activity;
    final AudioItem item;
}
