/*
 * Fills the info dialog from the item alone. It removes dialog 3, stops any lookup and clears
 * messages, then takes the title and description from the item and blanks the other four fields
 * before showing dialog 2.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612646712_c299b113a4_ItemInfoRunnable implements Runnable {
    final Audioplayer_1612646712_c299b113a4 outer;
    final AudioItem item;

    Audioplayer_1612646712_c299b113a4_ItemInfoRunnable(Audioplayer_1612646712_c299b113a4 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopLookup();
        outer.clearMessages();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackFilename = "";
        outer.trackDescription = item.description;
        // Runs only after all six fields are set, so fillTrackInfo receives this item's values.
        outer.updateTrackInfoDialog();
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
