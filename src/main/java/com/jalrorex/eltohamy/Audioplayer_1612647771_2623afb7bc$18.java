package com.jalrorex.eltohamy;

final class AudioPlayerActivity$18
    implements Runnable
{

    AudioPlayerActivity$18(AudioPlayerActivity this$0,
            AudioItem audiofile)
    {
        outer = this$0;
        item = audiofile;
    }

	/**
	 * Fallback that shows the info dialog with only the item's title and location, every other
	 * field empty.
	 */
	@Override
    public final void run()
    {
        outer.removeDialog(3);
        AudioPlayerActivity.access$5300(outer);
        AudioPlayerActivity.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoSource = item.location;
        AudioPlayerActivity.access$5100(outer);
        outer.hasTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioPlayerActivity outer;

    final AudioItem item;
}
