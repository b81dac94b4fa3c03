package com.jalrorex.eltohamy;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that track info could not be fetched.
 */
final class Audioplayer_1612647521_4f465a61d0_TrackInfoErrorRunnable implements Runnable {
   final Audioplayer_1612647521_4f465a61d0 this$0;

   Audioplayer_1612647521_4f465a61d0_TrackInfoErrorRunnable(Audioplayer_1612647521_4f465a61d0 audioplayer_1612647521_4f465a61d0) {
      this.this$0 = audioplayer_1612647521_4f465a61d0;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
