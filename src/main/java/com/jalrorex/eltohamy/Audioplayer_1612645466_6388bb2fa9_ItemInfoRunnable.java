package com.jalrorex.eltohamy;

/**
 * Fallback that shows dialog 2 with only the item's title and URL, leaving the other track fields
 * empty.
 */
final class Audioplayer_1612645466_6388bb2fa9_ItemInfoRunnable
implements Runnable {
    final Audioplayer_1612645466_6388bb2fa9 this$0;
    final AudioItem val$item;

    Audioplayer_1612645466_6388bb2fa9_ItemInfoRunnable(Audioplayer_1612645466_6388bb2fa9 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopLookup();
        this.this$0.clearMessages();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackUrl = this.val$item.url;
        this.this$0.updateTrackInfoDialog();
        this.this$0.trackInfoLoaded = true;
        this.this$0.showDialog(2);
    }
}
