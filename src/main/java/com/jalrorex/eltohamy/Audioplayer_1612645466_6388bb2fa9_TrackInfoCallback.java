/*
 * Handles a finished lookup for one item: title and url come from the item, artist, album and
 * genre come from the result, and comment is set empty. After updateTrackInfoDialog pushes the
 * fields, trackInfoLoaded is set and messages are cleared before dialog 2 appears.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612645466_6388bb2fa9_TrackInfoCallback
implements TrackInfoCallback {
    final Audioplayer_1612645466_6388bb2fa9 outer;
    final AudioItem item;

    Audioplayer_1612645466_6388bb2fa9_TrackInfoCallback(Audioplayer_1612645466_6388bb2fa9 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.stopLookup();
        this.outer.trackTitle = this.item.title;
        // A null result blanks the three looked-up fields instead of keeping an earlier item's
        // values.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackUrl = this.item.url;
        this.outer.updateTrackInfoDialog();
        this.outer.trackInfoLoaded = true;
        this.outer.clearMessages();
        this.outer.showDialog(2);
    }
}
