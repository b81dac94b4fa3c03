package com.jalrorex.eltohamy;

/**
 * Fallback that shows the info dialog for the item with only title and path, all other fields
 * empty.
 */
final class AudioplayerActivity_ItemInfoRunnable implements Runnable {
	final /* synthetic */ AudioplayerActivity this$0;
	final /* synthetic */ AudioItem val$item;

	AudioplayerActivity_ItemInfoRunnable(final AudioplayerActivity this$0,
			final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.stopLookup();
		// Here clearMessages runs before the fields are filled and before infoReady is set, unlike
		// the track-info callback.
		this.this$0.clearMessages();
		this.this$0.title = this.val$item.title;
		this.this$0.artist = "";
		this.this$0.album = "";
		this.this$0.genre = "";
		this.this$0.comment = "";
		this.this$0.path = this.val$item.url;
		this.this$0.updateTrackInfoDialog();
		this.this$0.infoReady = true;
		this.this$0.showDialog(2);
	}
}
