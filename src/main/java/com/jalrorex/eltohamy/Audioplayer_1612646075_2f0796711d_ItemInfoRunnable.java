/*
 * Opens the track-info dialog for one playlist item using only the item's own data. It closes
 * dialog 3, stops any running lookup, fills the activity's track fields from the item and then
 * shows dialog 2.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612646075_2f0796711d_ItemInfoRunnable
    implements Runnable
{

    final Audioplayer_1612646075_2f0796711d outer;
    final AudioItem item;

    Audioplayer_1612646075_2f0796711d_ItemInfoRunnable(Audioplayer_1612646075_2f0796711d activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopLookup();
        // Here clearMessages runs before the fields are set, whereas the callback runs it after
        // updateTrackInfoDialog.
        outer.clearMessages();
        outer.trackTitle = item.title;
        // Artist, album, genre and comment are set to empty strings on every run, so an earlier
        // item's values are replaced rather than kept.
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackUrl = item.url;
        outer.updateTrackInfoDialog();
        // The flag is raised only after the dialog contents have been refreshed.
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
