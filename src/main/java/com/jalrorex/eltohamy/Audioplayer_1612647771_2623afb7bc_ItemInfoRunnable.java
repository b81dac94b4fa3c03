/*
 * Fills the outer activity's info fields from the item alone, its title and URL with the rest left
 * blank, after closing dialog 3, stopping the lookup and clearing queued messages. It then
 * refreshes the info dialog, sets hasTrackInfo and shows dialog 2.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612647771_2623afb7bc_ItemInfoRunnable
    implements Runnable
{

    Audioplayer_1612647771_2623afb7bc_ItemInfoRunnable(Audioplayer_1612647771_2623afb7bc activity,
            AudioItem audiofile)
    {
        outer = activity;
        item = audiofile;
    }

	@Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopLookup();
        outer.clearMessages();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoSource = item.url;
        outer.updateTrackInfoDialog();
        outer.hasTrackInfo = true;
        outer.showDialog(2);
    }

    final Audioplayer_1612647771_2623afb7bc outer;

    final AudioItem item;
}
