/*
 * Shows the info dialog for an item from its own title and description alone, with no lookup data,
 * so artist, album, year and comment are set empty. It removes dialog 3 and stops the lookup
 * first, then fills the fields, pushes them with updateTrackInfoDialog and shows dialog 2.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612643780_cb15142a2a_ItemInfoRunnable implements Runnable {
    final Audioplayer_1612643780_cb15142a2a activity;
    final AudioItem item;

    Audioplayer_1612643780_cb15142a2a_ItemInfoRunnable(Audioplayer_1612643780_cb15142a2a activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopLookup();
        this.activity.clearMessages();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.updateTrackInfoDialog();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
