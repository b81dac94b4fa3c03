package com.jalrorex.eltohamy;

final class Audioplayer_1612646712_c299b113a4_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1612646712_c299b113a4 this$0;
    final AudioItem val$src;

    Audioplayer_1612646712_c299b113a4_TrackInfoCallback(Audioplayer_1612646712_c299b113a4 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$src = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);

        this$0.stopLookup();

        this$0.trackTitle = val$src.title;

        // A null info clears artist, album and genre, so values from an earlier track do not carry
        // over.
        if (info != null) {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackGenre = info.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }

        this$0.trackFilename = "";

        this$0.trackDescription = val$src.description;

        this$0.updateTrackInfoDialog();
        // Set before clearMessages runs, which gives the opposite order from the fallback Runnable.
        this$0.trackInfoLoaded = true;
        this$0.clearMessages();

        this$0.showDialog(2);
    }
}
