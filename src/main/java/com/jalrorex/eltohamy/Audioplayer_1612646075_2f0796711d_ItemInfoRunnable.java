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
        Audioplayer_1612646075_2f0796711d.access$5300(this$0);
        // Here access$5500 runs before the fields are set, whereas the callback runs it after
        // access$5100.
        Audioplayer_1612646075_2f0796711d.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackUrl = val$item.url;
        Audioplayer_1612646075_2f0796711d.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
