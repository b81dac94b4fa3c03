/*
 * Handles a completed track-info lookup for one item. It closes dialog 3, stops the lookup, copies
 * artist, album and year from the result and the title and URL from the item, then refreshes and
 * shows dialog 2.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612647521_4f465a61d0_TrackInfoCallback
   implements TrackInfoCallback {

   final Audioplayer_1612647521_4f465a61d0 outer;
   final AudioItem item;

   Audioplayer_1612647521_4f465a61d0_TrackInfoCallback(Audioplayer_1612647521_4f465a61d0 activity, AudioItem audioitem) {
      this.outer = activity;
      this.item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      this.outer.stopLookup();
      this.outer.infoTitle = this.item.title;
      // A null result still opens the dialog, with artist, album and year blank.
      if (trackInfo != null) {
         this.outer.infoArtist = trackInfo.artist;
         this.outer.infoAlbum = trackInfo.album;
         this.outer.infoYear = trackInfo.year;
      } else {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoYear = "";
      }
      // The comment is blanked on both paths and never read from the result.
      this.outer.infoComment = "";
      this.outer.infoFilename = this.item.url;
      this.outer.updateTrackInfoDialog();
      this.outer.trackInfoReady = true;
      this.outer.clearMessages();
      this.outer.showDialog(2);
   }
}
