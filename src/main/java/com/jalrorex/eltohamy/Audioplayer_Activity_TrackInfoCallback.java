/*
 * handleTrackInfoResult posts this to the main thread with the parsed TrackInfo. It closes the
 * loading dialog, stops the lookup, fills the track fields from the tag and the item, refreshes
 * the info dialog and opens it.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_Activity_TrackInfoCallback implements TrackInfoCallback {
	Audioplayer_Activity_TrackInfoCallback(Audioplayer_Activity activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		this.outer. removeDialog(3);
		this.outer.stopLookup();
		this.outer.trackTitle = this.item.title;
		// With no TrackInfo, artist, album and year are blanked rather than left over from the
		// previous track.
		if (trackInfo != null) {
			this.outer.trackArtist = trackInfo.artist;
			this.outer.trackAlbum  = trackInfo.album;
			this.outer.trackYear = trackInfo.year;
		} else {
			this.outer.trackArtist= "";
			this.outer.trackAlbum = "";
			this.outer.trackYear= "";
		}
		this.outer.trackComment= "";
		this.outer.trackDescription= this.item.description;
		this.outer.updateTrackInfoDialog();
		// The flag is set before clearMessages and before showDialog(2) opens the info dialog.
		this.outer.trackInfoVisible = true;
		this.outer.clearMessages();
		this.outer.  showDialog (2);
    }

	final Audioplayer_Activity outer;

	final AudioItem item;
}
