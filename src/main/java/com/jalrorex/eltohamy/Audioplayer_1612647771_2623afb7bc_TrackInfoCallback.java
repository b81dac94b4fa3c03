/*
 * Fills the outer activity's info fields when a tag lookup finishes. The title and source come
 * from the item, and artist, album and genre come from the TrackInfo. It closes dialog 3 and stops
 * the lookup first, then refreshes the info dialog and shows dialog 2.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612647771_2623afb7bc_TrackInfoCallback
    implements TrackInfoCallback
{

    Audioplayer_1612647771_2623afb7bc_TrackInfoCallback(Audioplayer_1612647771_2623afb7bc activity,
            AudioItem audiofile)
    {
        outer = activity;
        item = audiofile;
    }

	@Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.stopLookup();
        outer.infoTitle = item.title;
        // A null TrackInfo blanks the three tag fields so the previous track's values are not
        // kept.
        if (trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoSource = item.url;
        outer.updateTrackInfoDialog();
        // The flag is set before clearMessages, which the runnable variant calls before filling the
        // fields.
        outer.hasTrackInfo = true;
        outer.clearMessages();
        outer.showDialog(2);
    }

    final Audioplayer_1612647771_2623afb7bc outer;

    final AudioItem item;
}
