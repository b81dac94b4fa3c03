/*
 * Connects this player to AudioplayerPlaylistManager and its own resource set, and gives the
 * shared player code a new helper object per item for loading, info display and error reporting.
 * Two pass-through methods let helpers reach the inherited handleTrackInfoResult and stopLookup.
 * updateTrackInfoDialog feeds the six info fields to fillTrackInfo in a fixed order.
 */
package com.jalrorex.eltohamy;

import android.content.Intent;

/**
 * A series' player screen, whose playlist AudioplayerPlaylistManager keeps. The fields and bridges
 * below are the ones its track-info helpers use.
 */
public class Audioplayer_1612644232_8573c8102f extends PlayerActivity {
    String trackError;
    String infoTitle, infoArtist, infoAlbum,
            infoYear, infoComment, infoDescription;
    boolean trackInfoReady;

    public Audioplayer_1612644232_8573c8102f() {
        // Both prefix strings end in a dot, and the class literal names the manager whose static
        // methods back the three playlist overrides.
        super("com.example.player.Audioplayer_1612644232_8573c8102f.PlaylistManager.",
                "com.example.player.PlaylistManager.", AudioplayerPlaylistManager.class,
                R.string.Audioplayer_1612644232_8573c8102f_title,
                R.string.Audioplayer_1612644232_8573c8102f_playlist_file,
                R.array.Audioplayer_1612644232_8573c8102f_files,
                R.array.Audioplayer_1612644232_8573c8102f_titles,
                R.array.Audioplayer_1612644232_8573c8102f_descriptions,
                R.array.Audioplayer_1612644232_8573c8102f_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return AudioplayerPlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.ItemListener newTrackLoaderListener(AudioItem item) {
        return new AudioItemListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new AudioItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new AudioItemRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    void handleTrackInfo(AudioItem item, TrackData result) {
        handleTrackInfoResult(item, result);
    }

    void stopTrackInfoRequest() {
        stopLookup();
    }

    /**
     * fillTrackInfo takes the six values by position, so their order here decides which slot each
     * one fills.
     */
    void updateTrackInfoDialog() {
        fillTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }
}
