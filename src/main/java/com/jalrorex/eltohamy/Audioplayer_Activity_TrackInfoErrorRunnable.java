package com.jalrorex.eltohamy;

import android.widget.Toast;

/**
 * Posted by handleTrackInfoResult when the lookup returned null, and run on the main thread.
 */
final class Audioplayer_Activity_TrackInfoErrorRunnable implements Runnable {
	Audioplayer_Activity_TrackInfoErrorRunnable(Audioplayer_Activity activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Dialog 3 is removed first so the toast is not hidden behind it.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_Activity outer;
}
