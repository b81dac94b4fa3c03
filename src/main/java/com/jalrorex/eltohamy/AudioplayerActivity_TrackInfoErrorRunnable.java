/*
 * Runs when track info can't be had: it drops dialog 3 and tells the user with a long toast,
 * filling no fields.
 */
package com.jalrorex.eltohamy;

import android.widget.Toast;

final class AudioplayerActivity_TrackInfoErrorRunnable implements Runnable {
	final AudioplayerActivity outer;

	AudioplayerActivity_TrackInfoErrorRunnable(final AudioplayerActivity outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
