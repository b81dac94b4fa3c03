/*
 * Receives the result of a track-info lookup for one item and shows it. It closes dialog 3, stops
 * the lookup, takes the title and URL from the item and artist, album and genre from the result,
 * then refreshes and opens dialog 2.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612646075_2f0796711d_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1612646075_2f0796711d outer;
    final AudioItem item;

    Audioplayer_1612646075_2f0796711d_TrackInfoCallback(Audioplayer_1612646075_2f0796711d activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.stopLookup();
        outer.trackTitle = item.title;
        // A null result still opens the dialog, with the three looked-up fields blank.
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackGenre = trackinfo.genre;
        }
        else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        // The comment field is never taken from the result; it is blanked on both paths.
        outer.trackComment = "";
        outer.trackUrl = item.url;
        outer.updateTrackInfoDialog();
        outer.trackInfoShown = true;
        outer.clearMessages();
        outer.showDialog(2);
    }
}
