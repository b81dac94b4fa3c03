/*
 * Handles a finished lookup for one item, taking title and url from the item and artist, album and
 * composer from the result. It then pushes them with updateDisplay, sets trackInfoReady and shows
 * dialog 2.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612645794_3d534331ac_TrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1612645794_3d534331ac owner;
	final AudioItem item;
	Audioplayer_1612645794_3d534331ac_TrackInfoCallback(Audioplayer_1612645794_3d534331ac activity, AudioItem ai) {
		this.owner = activity;
		this.item = ai;
	}
	@Override
	public final void onTrackInfo (TrackInfo tr) {
		this.owner.removeDialog(3);
		this.owner.stopLookup();
		this.owner.trackInfoTitle = this.item.title;
		// A null result empties the three looked-up fields rather than keeping an earlier item's
		// values.
		if (null != tr) {
			this.owner.trackInfoArtist = tr.artist;
			this.owner.trackInfoAlbum = tr.album;
			this.owner.trackInfoComposer = tr.composer;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoComposer = "";
		}
		this.owner.trackInfoComment = "";
		this.owner.trackInfoFileName = this.item.url;
		this.owner.updateDisplay();
		this.owner.trackInfoReady = true;
		this.owner.clearMessages();
		this.owner.showDialog(2);
	}
}
