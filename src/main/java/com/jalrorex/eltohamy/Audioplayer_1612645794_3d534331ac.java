/*
 * Binds this player to its playlist manager's getLoadedPlaylist and setLoadedPlaylist and to its
 * own resources, and gives the shared player code a new helper per item. Its helpers fill the
 * trackInfo fields, where the fourth slot holds a composer and the last holds the item's url, then
 * call updateDisplay to pass all six to fillTrackInfo. The track loader listener reaches
 * handleTrackInfoResult through handleTrackInfo.
 */
package com.jalrorex.eltohamy;

import android.content.Intent;

/**
 * A series' player screen, whose playlist Audioplayer_1612645794_3d534331ac_PlaylistManager keeps. The fields and bridges
 * below are the ones its track-info helpers use.
 */
public class Audioplayer_1612645794_3d534331ac extends PlayerActivity {
    /**
     * Written by the track loader listener for status codes -1 and -3; any other code leaves the
     * earlier value.
     */
    String lastErrorMessage;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum,
            trackInfoComposer, trackInfoComment, trackInfoFileName;
    /**
     * Set true by the item-info runnable and the lookup callback right before dialog 2 is shown.
     */
    boolean trackInfoReady;

    public Audioplayer_1612645794_3d534331ac() {
        super("com.jalrorex.eltohamy.Audioplayer_1612645794_3d534331ac.PlaylistManager.",
                "com.jalrorex.eltohamy.PlaylistManager.", Audioplayer_1612645794_3d534331ac_PlaylistManager.class,
                R.string.Audioplayer_1612645794_3d534331ac_title,
                R.string.Audioplayer_1612645794_3d534331ac_playlist_file,
                R.array.Audioplayer_1612645794_3d534331ac_files,
                R.array.Audioplayer_1612645794_3d534331ac_titles,
                R.array.Audioplayer_1612645794_3d534331ac_descriptions,
                R.array.Audioplayer_1612645794_3d534331ac_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1612645794_3d534331ac_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1612645794_3d534331ac_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1612645794_3d534331ac_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackLoader.ItemListener newTrackLoaderListener(AudioItem item) {
        return new Audioplayer_1612645794_3d534331ac_TrackLoaderListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1612645794_3d534331ac_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1612645794_3d534331ac_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audioplayer_1612645794_3d534331ac_TrackInfoErrorRunnable(this);
    }

    /**
     * The track loader listener calls this with its item and result, and it forwards both
     * unchanged to the inherited method.
     */
    void handleTrackInfo(AudioItem item, TrackData result) {
        handleTrackInfoResult(item, result);
    }

    void updateDisplay() {
        fillTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoComposer, trackInfoComment, trackInfoFileName);
    }
}
