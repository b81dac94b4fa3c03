/*
 * Bridges a TrackLoader lookup to Audioplayer_Activity. The loaded TrackData goes to
 * handleTrackInfoResult with this item, and selected status messages go to lastError.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_Activity_TrackLoaderListener implements TrackLoader.ItemListener {
	Audioplayer_Activity_TrackLoaderListener(Audioplayer_Activity activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onStatus(String message, final int code) {
		// Other codes leave lastError unchanged.
		if (code == -3 || code == -1) {
			this.outer.lastError = message;
		}
    }

	@Override
	public final void onTrackLoaded(TrackData result) {
		this.outer.handleTrackInfoResult(this.item, result);
    }

	final Audioplayer_Activity outer;

	final AudioItem item;
}
