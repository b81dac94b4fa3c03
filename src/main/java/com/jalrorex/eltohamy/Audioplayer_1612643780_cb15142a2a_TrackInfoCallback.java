/*
 * Shows the info dialog once a lookup returns, taking title and description from the item and
 * artist, album and year from the result. The fields are written before updateTrackInfoDialog
 * runs, so the values passed to fillTrackInfo belong to this item before dialog 2 appears.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612643780_cb15142a2a_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1612643780_cb15142a2a activity;
    final AudioItem item;

    Audioplayer_1612643780_cb15142a2a_TrackInfoCallback(Audioplayer_1612643780_cb15142a2a activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopLookup();
        this.activity.infoTitle = this.item.title;
        // With a null result, the three looked-up fields are emptied rather than left over from an
        // earlier item.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.updateTrackInfoDialog();
        this.activity.trackInfoShown = true;
        this.activity.clearMessages();
        this.activity.showDialog(2);
    }
}
