package com.jalrorex.eltohamy;

/**
 * Fills the activity's track fields from the fetched info, then opens dialog 2; when the info is
 * null, empty strings are used.
 */
final class Audioplayer_1612645466_6388bb2fa9_TrackInfoCallback
implements TrackInfoCallback {
    final Audioplayer_1612645466_6388bb2fa9 this$0;
    final AudioItem val$item;

    Audioplayer_1612645466_6388bb2fa9_TrackInfoCallback(Audioplayer_1612645466_6388bb2fa9 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed first so it is not still showing when dialog 2 opens.
        this.this$0.removeDialog(3);
        this.this$0.stopLookup();
        this.this$0.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        String str = "";
        this.this$0.trackComment = str;
        this.this$0.trackUrl = this.val$item.url;
        this.this$0.updateTrackInfoDialog();
        // Set after every field is filled, just before dialog 2 is shown.
        this.this$0.trackInfoLoaded = true;
        this.this$0.clearMessages();
        this.this$0.showDialog(2);
    }
}
