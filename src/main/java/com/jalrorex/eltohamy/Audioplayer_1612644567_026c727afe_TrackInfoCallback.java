/*
 * Handles a finished lookup by copying the item's title and description and the result's artist,
 * album and genre into the activity, then showing dialog 2. clearMessages runs after the fields
 * are filled and before the dialog appears.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612644567_026c727afe_TrackInfoCallback
    implements TrackInfoCallback
{

    Audioplayer_1612644567_026c727afe_TrackInfoCallback(Audioplayer_1612644567_026c727afe audioplayerActivity, AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.stopLookup();
        activity.infoTitle = item.title;
        // A null result empties the three looked-up fields, so nothing from a prior item remains.
        if(trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfoDialog();
        activity.infoReady = true;
        activity.clearMessages();
        activity.showDialog(2);
    }

    final Audioplayer_1612644567_026c727afe activity;
    final AudioItem item;
}
