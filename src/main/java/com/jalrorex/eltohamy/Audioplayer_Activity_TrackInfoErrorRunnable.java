package com.jalrorex.eltohamy;

import android.widget.Toast;

final class Audioplayer_Activity_TrackInfoErrorRunnable implements Runnable {
	Audioplayer_Activity_TrackInfoErrorRunnable(com.jalrorex.eltohamy.Audioplayer_Activity activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// The duration value 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not
		// hidden behind it.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1 ).show();
	}

	final com.jalrorex.eltohamy.Audioplayer_Activity outer;
}
