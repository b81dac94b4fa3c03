/*
 * Handles a completed track-info lookup for one item. It closes dialog 3, stops the lookup, copies
 * artist, album and genre from the result and the title and URL from the item, then refreshes and
 * shows dialog 2.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612646935_21885bd0cc_TrackInfoCallback implements TrackInfoCallback {
    Audioplayer_1612646935_21885bd0cc_TrackInfoCallback(Audioplayer_1612646935_21885bd0cc main, AudioItem item) {
        outer = main;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.stopTrackInfoLookup();
        outer.infoTitle = item.title;
        // A null result still opens the dialog, with the three looked-up fields blank.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment is blanked on both paths and never read from the result.
        outer.infoComment = "";
        outer.infoPath = item.url;
        outer.updateTrackInfoDialog();
        outer.trackInfoShown = true;
        outer.clearMessages();
        outer.showDialog(2);
    }

    final Audioplayer_1612646935_21885bd0cc outer;
    final AudioItem item;
}
