/*
 * Ties one item to a track loader run: the loaded result goes through the activity's
 * handleTrackInfo with that item, and some status messages are stored in lastErrorMessage.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612645794_3d534331ac_TrackLoaderListener implements TrackLoader.ItemListener {
	final Audioplayer_1612645794_3d534331ac owner;
	final AudioItem item;
	Audioplayer_1612645794_3d534331ac_TrackLoaderListener(Audioplayer_1612645794_3d534331ac activity, AudioItem ai) {
		this.owner = activity;
		this.item = ai;
	}
	@Override
	public final void onTrackLoaded(TrackData ti) {
		this.owner.handleTrackInfo(this.item, ti);
	}
	@Override
	public final void onStatus (String message, int err) {
		switch (err) {
		// Only error codes -1 and -3 record the message. Other codes are ignored.
		case -1:
		case -3:
			owner.lastErrorMessage = message;
			break;
		}
	}
}
