package com.jalrorex.eltohamy;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class AudioplayerActivity_TrackInfoErrorRunnable implements Runnable {
	final /* synthetic */ AudioplayerActivity this$0;

	AudioplayerActivity_TrackInfoErrorRunnable(final AudioplayerActivity this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// The duration argument 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
