package com.jalrorex.eltohamy;

final class Audioplayer_1612646712_c299b113a4_ItemInfoRunnable implements Runnable {
    final Audioplayer_1612646712_c299b113a4 this$0;
    final AudioItem val$src;

    Audioplayer_1612646712_c299b113a4_ItemInfoRunnable(Audioplayer_1612646712_c299b113a4 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$src = audioItem;
    }

    /**
     * Fallback that shows only the item's own title and description, with every other field left
     * empty.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopLookup();
        this$0.clearMessages();
        this$0.trackTitle = val$src.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackFilename = "";
        this$0.trackDescription = val$src.description;
        this$0.updateTrackInfoDialog();
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }
}
