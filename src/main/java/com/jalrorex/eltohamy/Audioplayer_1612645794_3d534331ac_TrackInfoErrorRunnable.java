/*
 * On a failed lookup, this removes dialog 3, then shows the unable_to_get_track_info text in a
 * long toast over the activity.
 */
package com.jalrorex.eltohamy;

import android.widget.Toast;

final class Audioplayer_1612645794_3d534331ac_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1612645794_3d534331ac owner;
	Audioplayer_1612645794_3d534331ac_TrackInfoErrorRunnable(Audioplayer_1612645794_3d534331ac activity) {
		this.owner = activity;
	}
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
