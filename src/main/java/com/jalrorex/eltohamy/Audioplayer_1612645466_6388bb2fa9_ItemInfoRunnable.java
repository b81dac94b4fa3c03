/*
 * Shows the info dialog for an item with no lookup data, using only its title and url and leaving
 * artist, album, genre and comment empty. Dialog 3 is removed and the lookup stopped first, and
 * updateTrackInfoDialog pushes the fields before dialog 2 is shown.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612645466_6388bb2fa9_ItemInfoRunnable
implements Runnable {
    final Audioplayer_1612645466_6388bb2fa9 outer;
    final AudioItem item;

    Audioplayer_1612645466_6388bb2fa9_ItemInfoRunnable(Audioplayer_1612645466_6388bb2fa9 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopLookup();
        this.outer.clearMessages();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackUrl = this.item.url;
        this.outer.updateTrackInfoDialog();
        this.outer.trackInfoLoaded = true;
        this.outer.showDialog(2);
    }
}
