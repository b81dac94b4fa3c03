package com.jalrorex.eltohamy;

/**
 * Fills the info fields from track metadata, or blanks them when none came back, then shows dialog
 * 2.
 */
final class Audioplayer_1612647521_4f465a61d0_TrackInfoCallback
   implements TrackInfoCallback {

   final Audioplayer_1612647521_4f465a61d0 this$0;
   final AudioItem val$a;

   Audioplayer_1612647521_4f465a61d0_TrackInfoCallback(Audioplayer_1612647521_4f465a61d0 audioplayer_1612647521_4f465a61d0, AudioItem audioitem) {
      this.this$0 = audioplayer_1612647521_4f465a61d0;
      this.val$a = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.stopLookup();
      this.this$0.infoTitle = this.val$a.title;
      if (trackInfo != null) {
         this.this$0.infoArtist = trackInfo.artist;
         this.this$0.infoAlbum = trackInfo.album;
         this.this$0.infoYear = trackInfo.year;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoYear = "";
      }
      this.this$0.infoComment = "";
      this.this$0.infoFilename = this.val$a.url;
      this.this$0.updateTrackInfoDialog();
      // Set after all info fields are filled, so a reader that sees the flag finds complete
      // values.
      this.this$0.trackInfoReady = true;
      this.this$0.clearMessages();
      this.this$0.showDialog(2);
   }
}
