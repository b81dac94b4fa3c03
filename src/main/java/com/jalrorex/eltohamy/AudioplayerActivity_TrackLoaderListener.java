package com.jalrorex.eltohamy;

/**
 * Track-details listener for one item: on success the details go to the activity; on error only
 * codes -3 and -1 keep the message.
 */
final class AudioplayerActivity_TrackLoaderListener implements TrackLoader.ItemListener {
	final /* synthetic */ AudioplayerActivity this$0;
	final /* synthetic */ AudioItem val$item;

	AudioplayerActivity_TrackLoaderListener(final AudioplayerActivity this$0,
			final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackLoaded(final TrackInfo2 trackDetails) {
		this.this$0.handleTrackInfoResult(this.val$item, trackDetails);
	}

	@Override
	public final void onStatus(final String errorMessage, final int n) {
		// Other error codes leave the activity's previous errorMessage unchanged.
		if (n == -3 || n == -1) {
			this.this$0.errorMessage = errorMessage;
		}
	}
}
