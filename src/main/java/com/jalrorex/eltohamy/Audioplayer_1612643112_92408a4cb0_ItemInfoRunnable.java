/*
 * Shows the info dialog for a track without looked-up details: it drops dialog 3, stops the
 * lookup, clears messages, then fills title and url from the item and blanks the rest before
 * showing dialog 2.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612643112_92408a4cb0_ItemInfoRunnable implements Runnable {
    final Audioplayer_1612643112_92408a4cb0 outer;
    final AudioItem audioItem;

    Audioplayer_1612643112_92408a4cb0_ItemInfoRunnable(Audioplayer_1612643112_92408a4cb0 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    // from interface Runnable
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopLookup();
        // Unlike the track-info callback, clearMessages runs here before the fields are set.
        outer.clearMessages();
        outer.infoTitle = audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoUrl = audioItem.url;
        // The fields are set first because this call reads them.
        outer.updateTrackInfoDialog();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
