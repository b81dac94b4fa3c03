package com.jalrorex.eltohamy;

final class Audioplayer_1612643780_cb15142a2a_ItemInfoRunnable implements Runnable {
    final Audioplayer_1612643780_cb15142a2a activity;
    final AudioItem item;

    Audioplayer_1612643780_cb15142a2a_ItemInfoRunnable(Audioplayer_1612643780_cb15142a2a audioplayer_1612643780_cb15142a2a, AudioItem audioItem) {
        this.activity = audioplayer_1612643780_cb15142a2a;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This fallback shows the same dialog 2 with only the title and description, and with all
        // the track fields left empty.
        this.activity.removeDialog(3);
        this.activity.stopLookup();
        this.activity.clearMessages();
        this.activity.infoTitle = this.item.title;
        Audioplayer_1612643780_cb15142a2a audioplayer_1612643780_cb15142a2a = this.activity;
        Audioplayer_1612643780_cb15142a2a audioplayer_1612643780_cb15142a2a2 = this.activity;
        // One empty string is assigned to all four fields; the two local names both refer to the
        // same activity.
        String str = "";
        audioplayer_1612643780_cb15142a2a.infoArtist = str;
        audioplayer_1612643780_cb15142a2a2.infoAlbum = str;
        audioplayer_1612643780_cb15142a2a2.infoYear = str;
        audioplayer_1612643780_cb15142a2a2.infoComment = str;
        this.activity.infoDescription = this.item.description;
        this.activity.updateTrackInfoDialog();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
