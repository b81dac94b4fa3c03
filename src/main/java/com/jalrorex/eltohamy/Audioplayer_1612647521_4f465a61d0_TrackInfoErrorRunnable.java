/*
 * Handles a failed lookup by closing dialog 3 and showing a long toast; the info fields are left
 * unchanged.
 */
package com.jalrorex.eltohamy;

import android.widget.Toast;

final class Audioplayer_1612647521_4f465a61d0_TrackInfoErrorRunnable implements Runnable {
   final Audioplayer_1612647521_4f465a61d0 outer;

   Audioplayer_1612647521_4f465a61d0_TrackInfoErrorRunnable(Audioplayer_1612647521_4f465a61d0 activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
