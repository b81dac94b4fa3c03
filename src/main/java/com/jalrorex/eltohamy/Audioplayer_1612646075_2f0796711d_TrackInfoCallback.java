package com.jalrorex.eltohamy;

/**
 * Fills the activity's track details for one item and shows the info dialog.
 */
final class Audioplayer_1612646075_2f0796711d_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1612646075_2f0796711d this$0;
    final AudioItem val$item;

    Audioplayer_1612646075_2f0796711d_TrackInfoCallback(Audioplayer_1612646075_2f0796711d activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Closes dialog 3 first, so it is gone before dialog 2 opens.
        this$0.removeDialog(3);
        this$0.stopLookup();
        // The title and url always come from the item; only artist, album and genre come from the
        // lookup result.
        this$0.trackTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        }
        else
        {
            // With no track info, the fields are cleared to empty strings so values from a
            // previous track are not shown.
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackUrl = val$item.url;
        this$0.updateTrackInfoDialog();
        this$0.trackInfoShown = true;
        this$0.clearMessages();
        this$0.showDialog(2);
    }
}
