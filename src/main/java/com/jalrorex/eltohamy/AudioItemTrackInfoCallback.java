/*
 * Callback that copies a finished track-info lookup into the owner's fields, merged with the
 * item's own title and description, then swaps dialog 3 for dialog 2.
 */
package com.jalrorex.eltohamy;

final class AudioItemTrackInfoCallback
    implements TrackInfoCallback {

    final Audioplayer_1612644232_8573c8102f owner;
    final AudioItem item;

    AudioItemTrackInfoCallback(Audioplayer_1612644232_8573c8102f own, AudioItem ai) {
       owner = own;
       item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.stopTrackInfoRequest();

        owner.infoTitle = item.title;
               
        // A null result counts as a lookup with nothing found: the dialog still opens, with blank
        // artist, album and year instead of values from an earlier track.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        
        owner.infoComment = "";
        owner.infoDescription = item.description;

        owner.updateTrackInfoDialog();

        owner.trackInfoReady = true;

        // Messages are cleared only after trackInfoReady is set, so the ready flag is already true
        // when showDialog runs.
        owner.clearMessages();

        owner.showDialog(2);
    }
}
