/*
 * Resets the owner's track-info fields from the audio item alone, with artist, album, year and
 * comment left empty, then shows dialog 2 in place of dialog 3.
 */
package com.jalrorex.eltohamy;

final class AudioItemRunnable
    implements Runnable {

    final Audioplayer_1612644232_8573c8102f owner;
    final AudioItem item;

    AudioItemRunnable(Audioplayer_1612644232_8573c8102f own,
                      final AudioItem ai) {

       owner = own;
       item = ai;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        
        owner.stopTrackInfoRequest();
        owner.clearMessages();
        
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;

        // The dialog is refreshed and trackInfoReady is set only after every info field is
        // assigned, so the dialog never mixes in values from an earlier track.
        owner.updateTrackInfoDialog();
        
        owner.trackInfoReady = true;

        owner.showDialog(2);
    }
}
