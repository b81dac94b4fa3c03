package com.jalrorex.eltohamy;

/**
 * Shows the info dialog with only the item's title and url, leaving every other field blank.
 */
final class Audioplayer_1612646075_2f0796711d_ItemInfoRunnable
    implements Runnable
{

    final Audioplayer_1612646075_2f0796711d this$0;
    final AudioItem val$item;

    Audioplayer_1612646075_2f0796711d_ItemInfoRunnable(Audioplayer_1612646075_2f0796711d activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopLookup();
        // Here clearMessages runs before the fields are set, whereas the callback runs it after
        // updateTrackInfoDialog.
        this$0.clearMessages();
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackUrl = val$item.url;
        this$0.updateTrackInfoDialog();
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
