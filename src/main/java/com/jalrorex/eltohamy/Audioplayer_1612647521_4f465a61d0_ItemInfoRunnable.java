/*
 * Fills the info dialog from the item alone. It removes dialog 3, stops any lookup and clears
 * messages, then takes the title and URL from the item and blanks the other fields before showing
 * dialog 2.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612647521_4f465a61d0_ItemInfoRunnable
   implements Runnable {

   final Audioplayer_1612647521_4f465a61d0 outer;
   final AudioItem item;

   Audioplayer_1612647521_4f465a61d0_ItemInfoRunnable(Audioplayer_1612647521_4f465a61d0 activity, AudioItem audioitem) {
      this.outer = activity;
      this.item = audioitem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.stopLookup();
      this.outer.clearMessages();
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
      this.outer.infoComment = "";
      // The filename slot holds the item's URL, the same value the callback puts there.
      this.outer.infoFilename = this.item.url;
      this.outer.updateTrackInfoDialog();
      this.outer.trackInfoReady = true;
      this.outer.showDialog(2);
   }
}
