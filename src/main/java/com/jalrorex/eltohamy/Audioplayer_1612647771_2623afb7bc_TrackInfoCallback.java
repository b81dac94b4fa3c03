package com.jalrorex.eltohamy;

final class Audioplayer_1612647771_2623afb7bc_TrackInfoCallback
    implements TrackInfoCallback
{

    Audioplayer_1612647771_2623afb7bc_TrackInfoCallback(Audioplayer_1612647771_2623afb7bc this$0,
            AudioItem audiofile)
    {
        outer = this$0;
        item = audiofile;
    }

	/**
	 * Dialog 3 is closed before dialog 2 shows the collected details; fields missing from a null
	 * trackInfo become empty strings.
	 */
	@Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audioplayer_1612647771_2623afb7bc.access$5300(outer);
        outer.infoTitle = item.title;
        if (trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoSource = item.url;
        Audioplayer_1612647771_2623afb7bc.access$5100(outer);
        // The flag is set before access$5500, which the runnable variant calls before filling the
        // fields.
        outer.hasTrackInfo = true;
        Audioplayer_1612647771_2623afb7bc.access$5500(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1612647771_2623afb7bc outer;

    final AudioItem item;
}
