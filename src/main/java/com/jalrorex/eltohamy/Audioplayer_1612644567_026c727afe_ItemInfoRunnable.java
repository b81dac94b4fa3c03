/*
 * Shows the info dialog for an item that has no lookup data. It removes dialog 3, stops the lookup
 * and clears messages, then takes title and description from the item and empties artist, album,
 * genre and comment. Finally it pushes the fields with updateTrackInfoDialog and shows dialog 2.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612644567_026c727afe_ItemInfoRunnable
    implements Runnable
{

    Audioplayer_1612644567_026c727afe_ItemInfoRunnable(Audioplayer_1612644567_026c727afe audioplayerActivity, AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopLookup();
        activity.clearMessages();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfoDialog();
        activity.infoReady = true;
        activity.showDialog(2);
    }

    final Audioplayer_1612644567_026c727afe activity;
    final AudioItem item;
}
