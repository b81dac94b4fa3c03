/*
 * Copies one item's lookup result into the owning player's info fields, then shows dialog 2 with
 * them. Before that it removes dialog 3 and stops the lookup.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612643112_92408a4cb0_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1612643112_92408a4cb0 outer;
    final AudioItem audioItem;

    Audioplayer_1612643112_92408a4cb0_TrackInfoCallback(Audioplayer_1612643112_92408a4cb0 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    // from interface TrackInfoCallback
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.stopLookup();
        outer.infoTitle = audioItem.title;
        // A null result leaves artist, album and year empty rather than keeping the previous
        // item's values, since these fields live on the activity between lookups.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoUrl = audioItem.url;
        outer.updateTrackInfoDialog();
        outer.trackInfoShown = true;
        outer.clearMessages();
        outer.showDialog(2);
    }
}
