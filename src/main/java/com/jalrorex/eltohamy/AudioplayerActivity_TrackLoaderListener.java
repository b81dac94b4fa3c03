/*
 * Passes a loaded track, with the item it was made for, to handleTrackInfoResult, and keeps the
 * error message for two status codes.
 */
package com.jalrorex.eltohamy;

final class AudioplayerActivity_TrackLoaderListener implements TrackLoader.ItemListener {
	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerActivity_TrackLoaderListener(final AudioplayerActivity outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final TrackData trackDetails) {
		this.outer.handleTrackInfoResult(this.item, trackDetails);
	}

	@Override
	public final void onStatus(final String errorMessage, final int code) {
		// Other codes are ignored, so errorMessage keeps its last value.
		if (code == -3 || code == -1) {
			this.outer.errorMessage = errorMessage;
		}
	}
}
