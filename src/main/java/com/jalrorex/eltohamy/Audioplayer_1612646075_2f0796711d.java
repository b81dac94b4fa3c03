/*
 * Binds this player to PlaylistManager and its own resources, and gives the shared player code a
 * new helper per item for loading, info display and error reporting. updateTrackInfoDialog hands
 * the six track fields, trackTitle through trackUrl, to fillTrackInfo in their declared order.
 */
package com.jalrorex.eltohamy;

import android.content.Intent;

/**
 * A series' player screen, whose playlist PlaylistManager keeps. The fields and bridges
 * below are the ones its track-info helpers use.
 */
public class Audioplayer_1612646075_2f0796711d extends PlayerActivity {
    String statusMessage;
    String trackTitle, trackArtist, trackAlbum,
            trackGenre, trackComment, trackUrl;
    boolean trackInfoShown;

    public Audioplayer_1612646075_2f0796711d() {
        // Both prefix strings end in a dot, and the class literal names the manager whose static
        // methods back the three playlist overrides below.
        super("com.example.audio.Audioplayer_1612646075_2f0796711d.PlaylistManager.",
                "com.example.audio.PlaylistManager.", PlaylistManager.class,
                R.string.Audioplayer_1612646075_2f0796711d_title,
                R.string.Audioplayer_1612646075_2f0796711d_playlist_file,
                R.array.Audioplayer_1612646075_2f0796711d_files,
                R.array.Audioplayer_1612646075_2f0796711d_titles,
                R.array.Audioplayer_1612646075_2f0796711d_descriptions,
                R.array.Audioplayer_1612646075_2f0796711d_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.ItemListener newTrackLoaderListener(AudioItem item) {
        return new Audioplayer_1612646075_2f0796711d_TrackLoaderListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1612646075_2f0796711d_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1612646075_2f0796711d_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audioplayer_1612646075_2f0796711d_TrackInfoErrorRunnable(this);
    }

    void updateTrackInfoDialog() {
        fillTrackInfo(trackTitle, trackArtist, trackAlbum,
                trackGenre, trackComment, trackUrl);
    }
}
