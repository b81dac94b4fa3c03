/*
 * Fills the activity's info fields from a looked-up track and shows them: title and url come from
 * the item, artist, album and genre from the TrackInfo, and comment is always blank.
 */
package com.jalrorex.eltohamy;

final class AudioplayerActivity_TrackInfoCallback implements TrackInfoCallback {
	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerActivity_TrackInfoCallback(final AudioplayerActivity outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.stopLookup();
		this.outer.title = this.item.title;
		// A null result still shows the dialog, with artist, album and genre blank.
		if (trackInfo != null) {
			this.outer.artist = trackInfo.artist;
			this.outer.album = trackInfo.album;
			this.outer.genre = trackInfo.genre;
		} else {
			this.outer.artist = "";
			this.outer.album = "";
			this.outer.genre = "";
		}
		this.outer.comment = "";
		this.outer.path = this.item.url;
		this.outer.updateTrackInfoDialog();
		this.outer.infoReady = true;
		this.outer.clearMessages();
		this.outer.showDialog(2);
	}
}
