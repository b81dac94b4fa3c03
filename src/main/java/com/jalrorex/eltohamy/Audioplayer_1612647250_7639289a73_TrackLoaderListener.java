/*
 * Forwards a loaded track for one item to the activity's procTrackData bridge, and stores some
 * status messages in networkError.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612647250_7639289a73_TrackLoaderListener
    implements TrackLoader.ItemListener
{
    final Audioplayer_1612647250_7639289a73 outer;
    final AudioItem item;


    Audioplayer_1612647250_7639289a73_TrackLoaderListener(Audioplayer_1612647250_7639289a73 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(final TrackData result)
    {
        outer.procTrackData(item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 store the message, replacing any earlier one; other codes are
        // ignored.
        if(code == -3 || code == -1)
            outer.networkError = message;
    }
}
