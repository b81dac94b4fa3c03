package com.jalrorex.eltohamy;

/**
 * Fallback that shows the info dialog for the item with only title and path, all other fields
 * empty.
 */
final class AudioplayerActivity_ItemInfoRunnable implements Runnable {
	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerActivity_ItemInfoRunnable(final AudioplayerActivity outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed and the lookup stopped before dialog 2 is shown.
		this.outer.removeDialog(3);
		this.outer.stopLookup();
		// Here clearMessages runs before the fields are filled and before infoReady is set, unlike
		// the track-info callback.
		this.outer.clearMessages();
		this.outer.title = this.item.title;
		this.outer.artist = "";
		this.outer.album = "";
		this.outer.genre = "";
		this.outer.comment = "";
		// The path shown is the item's URL, not its downloaded file.
		this.outer.path = this.item.url;
		this.outer.updateTrackInfoDialog();
		// Set only after every field is filled and the dialog updated.
		this.outer.infoReady = true;
		this.outer.showDialog(2);
	}
}
