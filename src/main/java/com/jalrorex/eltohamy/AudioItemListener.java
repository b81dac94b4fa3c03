package com.jalrorex.eltohamy;

/**
 * Passes track info from TrackLoader on to the owning activity for one audio item.
 */
final class AudioItemListener
	implements TrackLoader.ItemListener {
	
	final Audioplayer_1612644232_8573c8102f owner;
	final AudioItem item;
	
	AudioItemListener(Audioplayer_1612644232_8573c8102f own, AudioItem audioItem) {
	   owner = own;
	   item = audioItem;
	}

	@Override
	public final void onTrackLoaded(TrackData result) {
		owner.handleTrackInfo(item, result);
	}
	
	@Override
	public final void onStatus(String trackMsg, int errorCode) {
		// Only error codes -3 and -1 store the message. Any other code is dropped without a trace.
		if ((errorCode == -3) ||
			(errorCode == -1)) {
			
			owner.trackError = trackMsg;
		}
	}
}
