/*
 * Hands a lookup's result to the outer activity's handleTrackInfoResult together with the item it
 * belongs to.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612647771_2623afb7bc_TrackLoaderListener
    implements TrackLoader.ItemListener
{

    Audioplayer_1612647771_2623afb7bc_TrackLoaderListener(Audioplayer_1612647771_2623afb7bc activity,
            AudioItem audiofile)
    {
        outer = activity;
        item = audiofile;
    }

	@Override
    public final void onTrackLoaded(TrackData result)
    {
        outer.handleTrackInfoResult(item, result);
    }

	@Override
    public final void onStatus(String description, int errorType)
    {
        // Only codes -3 and -1 are kept, and a later message replaces an earlier one. Other codes
        // are ignored.
        if (errorType == -3 || errorType == -1)
            outer.lastErrorMessage = description;
    }

    final Audioplayer_1612647771_2623afb7bc outer;

    final AudioItem item;
}
