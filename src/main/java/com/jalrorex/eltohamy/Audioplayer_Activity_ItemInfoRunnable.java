/*
 * PlayerActivity.showTrackInfo posts this for an item with a null or empty URL. It fills the track
 * fields from the item alone (title and description), refreshes the dialog and shows dialog 2.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_Activity_ItemInfoRunnable implements Runnable {
	Audioplayer_Activity_ItemInfoRunnable(Audioplayer_Activity activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.stopLookup();
		// Here clearMessages runs before the fields are filled, the reverse of the order in
		// Audioplayer_Activity_TrackInfoCallback.
		this.outer.clearMessages();
		this.outer.trackTitle = this.item.title;
		// These blanks keep an earlier track's tag out of the dialog.
		this.outer.trackArtist= "";
		this.outer.trackAlbum = "";
		this.outer.trackYear= "";
		this.outer.trackComment= "";
		this.outer.trackDescription= this.item.description;
		this.outer.updateTrackInfoDialog();
		this.outer.trackInfoVisible = true;
		this.outer. showDialog (2);
	}

	final Audioplayer_Activity outer;

	final AudioItem item;
}
