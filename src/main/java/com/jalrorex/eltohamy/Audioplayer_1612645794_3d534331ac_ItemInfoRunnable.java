/*
 * Shows the info dialog for an item with no lookup data: title and url come from the item, and
 * artist, album, composer and comment are left empty. Dialog 3 is removed and the lookup stopped
 * before anything else, and updateDisplay pushes the fields before dialog 2 is shown.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612645794_3d534331ac_ItemInfoRunnable implements Runnable {
	final Audioplayer_1612645794_3d534331ac owner;
	final AudioItem item;
	Audioplayer_1612645794_3d534331ac_ItemInfoRunnable(Audioplayer_1612645794_3d534331ac activity, AudioItem ai) {
		this.owner = activity;
		this.item = ai;
	}
	@Override
	public final void run () {
		this.owner.removeDialog(3);
		this.owner.stopLookup();
		// Here clearMessages runs before the fields are filled, whereas the callback runs it
		// after.
		this.owner.clearMessages();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoComposer = "";
		this.owner.trackInfoComment = "";
		this.owner.trackInfoFileName = this.item.url;
		this.owner.updateDisplay();
		this.owner.trackInfoReady = true;
		this.owner.showDialog(2);
	}
}
