package com.jalrorex.eltohamy;

/**
 * Opens the info dialog with only the title and path. Unlike the callback version, it clears
 * pending messages before the fields are set.
 */
final class Audioplayer_1612646935_21885bd0cc_ItemInfoRunnable implements Runnable {
    Audioplayer_1612646935_21885bd0cc_ItemInfoRunnable(Audioplayer_1612646935_21885bd0cc main, AudioItem item) {
        outer = main;
        this.item = item;
    }

    @Override
    public final void run() {
        // Only the title and path come from the item; artist, album, genre and comment are always
        // blank here.
        outer.removeDialog(3);
        outer.stopTrackInfoLookup();
        outer.clearMessages();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.url;
        outer.updateTrackInfoDialog();
        // Set after the fields are filled, just before dialog 2 is requested.
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    final Audioplayer_1612646935_21885bd0cc outer;
    final AudioItem item;
}
