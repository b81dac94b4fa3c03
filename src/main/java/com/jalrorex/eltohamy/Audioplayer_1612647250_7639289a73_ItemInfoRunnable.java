/*
 * Fills the info dialog from the item alone. It removes dialog 3, stops any lookup and clears
 * messages, then sets the title and thumbnail URL from the item and blanks the rest before showing
 * dialog 2.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612647250_7639289a73_ItemInfoRunnable
    implements Runnable
{
    final Audioplayer_1612647250_7639289a73 outer;
    final AudioItem item;


    Audioplayer_1612647250_7639289a73_ItemInfoRunnable(Audioplayer_1612647250_7639289a73 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.onTrackInfoLookupDone();
        outer.clearMessages();
        outer.track = item.title;
        outer.bandWebUrl = "";
        outer.bandName = "";
        outer.trackWebUrl = "";
        outer.trackInfoErrorMessage = "";
        // The last slot comes from thumbUrl, whereas the sibling players fill it from the item's
        // url or description.
        outer.songThumbUrl = item.thumbUrl;
        outer.updateTrackInfo();
        outer.showDataPanel = true;
        outer.showDialog(2);
    }
}
