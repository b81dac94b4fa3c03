/*
 * Forwards a loaded track for one item to the inherited handleTrackInfoResult, and keeps some
 * status messages in lastErrorMessage.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612647521_4f465a61d0_TrackLoaderListener
    implements TrackLoader.ItemListener {

   final Audioplayer_1612647521_4f465a61d0 outer;
   final AudioItem item;

   Audioplayer_1612647521_4f465a61d0_TrackLoaderListener(Audioplayer_1612647521_4f465a61d0 activity, AudioItem audioitem) {
      this.outer = activity;
      this.item = audioitem;
   }

   @Override
   public final void onTrackLoaded(TrackData result) {
      this.outer.handleTrackInfoResult(this.item, result);
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 store the message, each call overwriting the last; other codes are
      // ignored.
      if (code == -3 || code == -1)
         this.outer.lastErrorMessage = message;
   }
}
