/*
 * Handles a completed track-info lookup for one item. It closes dialog 3, stops the lookup and
 * fills the six fields from the item and the result. It then refreshes the dialog, marks the info
 * as loaded and shows dialog 2.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612646712_c299b113a4_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1612646712_c299b113a4 outer;
    final AudioItem item;

    Audioplayer_1612646712_c299b113a4_TrackInfoCallback(Audioplayer_1612646712_c299b113a4 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);

        outer.stopLookup();

        outer.trackTitle = item.title;

        // With a null result the dialog still opens, with artist, album and genre blank.
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackGenre = info.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }

        // The filename slot is blanked on both paths; only title and description come from the
        // item.
        outer.trackFilename = "";

        outer.trackDescription = item.description;

        outer.updateTrackInfoDialog();
        // Set before clearMessages runs, which gives the opposite order from the fallback Runnable.
        outer.trackInfoLoaded = true;
        outer.clearMessages();

        outer.showDialog(2);
    }
}
