/*
 * Player screen for one series. It configures PlayerActivity with its own playlist manager class
 * and resources, and delegates loading, reading and storing the playlist to that manager's static
 * methods. Each factory method returns a new track-info helper bound to this activity and, where
 * given, to one item. updateTrackInfoDialog passes the six info fields to the inherited
 * fillTrackInfo in a fixed order.
 */
package com.jalrorex.eltohamy;

import android.content.Intent;

/**
 * A series' player screen, whose playlist Audioplayer_1612647771_2623afb7bc_PlaylistManager keeps. The fields and bridges
 * below are the ones its track-info helpers use.
 */
public class Audioplayer_1612647771_2623afb7bc extends PlayerActivity {
    /**
     * Declared alongside the six info fields and the hasTrackInfo flag for the helpers to write;
     * nothing in this class reads it.
     */
    String lastErrorMessage;
    String infoTitle, infoArtist, infoAlbum,
            infoGenre, infoComment, infoSource;
    boolean hasTrackInfo;

    public Audioplayer_1612647771_2623afb7bc() {
        // Hands the base class two string prefixes, the playlist manager class, two string
        // resources and four array resources.
        super("com.example.player.Audioplayer_1612647771_2623afb7bc.PlaylistManager.",
                "com.example.player.PlaylistManager.", Audioplayer_1612647771_2623afb7bc_PlaylistManager.class,
                R.string.Audioplayer_1612647771_2623afb7bc_title,
                R.string.Audioplayer_1612647771_2623afb7bc_playlist_file,
                R.array.Audioplayer_1612647771_2623afb7bc_files,
                R.array.Audioplayer_1612647771_2623afb7bc_titles,
                R.array.Audioplayer_1612647771_2623afb7bc_descriptions,
                R.array.Audioplayer_1612647771_2623afb7bc_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1612647771_2623afb7bc_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1612647771_2623afb7bc_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1612647771_2623afb7bc_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.ItemListener newTrackLoaderListener(AudioItem item) {
        return new Audioplayer_1612647771_2623afb7bc_TrackLoaderListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1612647771_2623afb7bc_TrackInfoCallback(this, item);
    }

    /**
     * Each call builds a fresh helper, so no state carries over between items.
     */
    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1612647771_2623afb7bc_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audioplayer_1612647771_2623afb7bc_TrackInfoErrorRunnable(this);
    }

    /**
     * Arguments are matched to fillTrackInfo by position, so the six fields must be set before
     * this call and kept in this order.
     */
    void updateTrackInfoDialog() {
        fillTrackInfo(infoTitle, infoArtist, infoAlbum,
                infoGenre, infoComment, infoSource);
    }
}
