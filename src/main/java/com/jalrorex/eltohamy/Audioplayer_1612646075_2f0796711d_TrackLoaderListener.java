/*
 * Relays loader events for one item to the activity: a loaded track goes to handleTrackInfoResult
 * together with the item this listener was created for.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612646075_2f0796711d_TrackLoaderListener implements TrackLoader.ItemListener {
    final Audioplayer_1612646075_2f0796711d outer;
    final AudioItem item;

    Audioplayer_1612646075_2f0796711d_TrackLoaderListener(Audioplayer_1612646075_2f0796711d activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackData result)
    {
        outer.handleTrackInfoResult(item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 store the message, each call replacing the previous one; any other
        // code is ignored.
        if (code == -3 || code == -1)
        {
            outer.statusMessage = message;
        }
    }
}
