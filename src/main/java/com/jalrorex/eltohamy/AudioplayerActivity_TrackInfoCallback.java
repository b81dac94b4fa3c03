package com.jalrorex.eltohamy;

/**
 * Fills the activity's info fields for one item from the returned track info, then shows dialog 2.
 */
final class AudioplayerActivity_TrackInfoCallback implements TrackInfoCallback {
	final /* synthetic */ AudioplayerActivity this$0;
	final /* synthetic */ AudioItem val$item;

	AudioplayerActivity_TrackInfoCallback(final AudioplayerActivity this$0,
			final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.stopLookup();
		this.this$0.title = this.val$item.title;
		// A null trackInfo still yields a dialog, with artist, album and genre left empty instead
		// of null.
		if (trackInfo != null) {
			this.this$0.artist = trackInfo.artist;
			this.this$0.album = trackInfo.album;
			this.this$0.genre = trackInfo.genre;
		} else {
			this.this$0.artist = "";
			this.this$0.album = "";
			this.this$0.genre = "";
		}
		this.this$0.comment = "";
		this.this$0.path = this.val$item.url;
		this.this$0.updateTrackInfoDialog();
		// infoReady is set only after every field, including path, has been assigned.
		this.this$0.infoReady = true;
		this.this$0.clearMessages();
		this.this$0.showDialog(2);
	}
}
