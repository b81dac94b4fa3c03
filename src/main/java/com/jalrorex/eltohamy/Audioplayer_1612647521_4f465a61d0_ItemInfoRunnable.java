package com.jalrorex.eltohamy;

/**
 * Shows dialog 2 with only the item's title and filename, leaving artist, album, year and comment
 * blank.
 */
final class Audioplayer_1612647521_4f465a61d0_ItemInfoRunnable
   implements Runnable {

   final Audioplayer_1612647521_4f465a61d0 this$0;
   final AudioItem val$a;

   Audioplayer_1612647521_4f465a61d0_ItemInfoRunnable(Audioplayer_1612647521_4f465a61d0 audioplayer_1612647521_4f465a61d0, AudioItem audioitem) {
      this.this$0 = audioplayer_1612647521_4f465a61d0;
      this.val$a = audioitem;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.stopLookup();
      this.this$0.clearMessages();
      this.this$0.infoTitle = this.val$a.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
      this.this$0.infoComment = "";
      this.this$0.infoFilename = this.val$a.url;
      this.this$0.updateTrackInfoDialog();
      this.this$0.trackInfoReady = true;
      this.this$0.showDialog(2);
   }
}
