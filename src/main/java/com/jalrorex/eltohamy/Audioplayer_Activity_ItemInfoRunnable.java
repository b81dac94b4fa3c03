package com.jalrorex.eltohamy;

/**
 * Fallback when no track info is available: the same dialog is shown with only the item's title
 * and description.
 */
final class Audioplayer_Activity_ItemInfoRunnable implements Runnable {
	Audioplayer_Activity_ItemInfoRunnable(com.jalrorex.eltohamy.Audioplayer_Activity activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		com.jalrorex.eltohamy.Audioplayer_Activity.access$5300 (this.outer);
		// Here access$5500 runs before the fields are filled, the reverse of the order in
		// Audioplayer_Activity_TrackInfoCallback.
		com.jalrorex.eltohamy.Audioplayer_Activity.access$5500 (this.outer);
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist= "";
		this.outer.trackAlbum = "";
		this.outer.trackYear= "";
		this.outer.trackComment= "";
		this.outer.trackDescription= this.item.description;
		com.jalrorex.eltohamy.Audioplayer_Activity.access$5100 (this.outer);
		this.outer.trackInfoVisible = true;
		this.outer. showDialog (2);
	}

	final com.jalrorex.eltohamy.Audioplayer_Activity outer;

	final AudioItem item;
}
