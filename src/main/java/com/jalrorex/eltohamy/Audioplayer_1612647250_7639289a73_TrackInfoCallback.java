/*
 * Handles a completed track-info lookup for one item. It closes dialog 3, stops the lookup, fills
 * the fields from the item and the result, then refreshes and shows dialog 2.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612647250_7639289a73_TrackInfoCallback
    implements TrackInfoCallback
{
    final Audioplayer_1612647250_7639289a73 outer;
    final AudioItem item;


    Audioplayer_1612647250_7639289a73_TrackInfoCallback(Audioplayer_1612647250_7639289a73 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.onTrackInfoLookupDone();
        outer.track = item.title;
        // With a null result the dialog still opens, with the three looked-up fields blank.
        if(trackinfo != null)
        {
            outer.bandWebUrl = trackinfo.bandWebUrl;
            outer.bandName = trackinfo.bandName;
            outer.trackWebUrl = trackinfo.trackWebUrl;
        } else
        {
            outer.bandWebUrl = "";
            outer.bandName = "";
            outer.trackWebUrl = "";
        }
        // Blanked on both paths; the result never fills this slot.
        outer.trackInfoErrorMessage = "";
        outer.songThumbUrl = item.thumbUrl;
        outer.updateTrackInfo();
        outer.showDataPanel = true;
        outer.clearMessages();
        outer.showDialog(2);
    }
}
