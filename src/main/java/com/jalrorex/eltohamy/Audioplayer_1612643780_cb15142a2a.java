/*
 * Binds this player to its own playlist manager class and resource set, and gives the shared
 * player code a new helper per item for loading, info display and error reporting. The helpers
 * write the info fields below, set trackInfoShown and call updateTrackInfoDialog, which passes all
 * six fields to fillTrackInfo in a fixed order.
 */
package com.jalrorex.eltohamy;

import android.content.Intent;

/**
 * A series' player screen, whose playlist Audioplayer_1612643780_cb15142a2a_PlaylistManager keeps. The fields and bridges
 * below are the ones its track-info helpers use.
 */
public class Audioplayer_1612643780_cb15142a2a extends PlayerActivity {
    /**
     * Written by the track loader listener when a status arrives with code -3 or -1; any other
     * code leaves the earlier value in place.
     */
    String lastErrorMessage;
    String infoTitle, infoArtist, infoAlbum,
            infoYear, infoComment, infoDescription;
    boolean trackInfoShown;

    public Audioplayer_1612643780_cb15142a2a() {
        // Both prefix strings end in a dot, and the class literal names the manager whose static
        // methods back the three playlist overrides below.
        super("com.jalrorex.eltohamy.Audioplayer_1612643780_cb15142a2a.PlaylistManager.",
                "com.jalrorex.eltohamy.PlaylistManager.", Audioplayer_1612643780_cb15142a2a_PlaylistManager.class,
                R.string.Audioplayer_1612643780_cb15142a2a_title,
                R.string.Audioplayer_1612643780_cb15142a2a_playlist_file,
                R.array.Audioplayer_1612643780_cb15142a2a_files,
                R.array.Audioplayer_1612643780_cb15142a2a_titles,
                R.array.Audioplayer_1612643780_cb15142a2a_descriptions,
                R.array.Audioplayer_1612643780_cb15142a2a_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1612643780_cb15142a2a_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1612643780_cb15142a2a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1612643780_cb15142a2a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.ItemListener newTrackLoaderListener(AudioItem item) {
        return new Audioplayer_1612643780_cb15142a2a_TrackLoaderListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1612643780_cb15142a2a_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1612643780_cb15142a2a_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audioplayer_1612643780_cb15142a2a_TrackInfoErrorRunnable(this);
    }

    void updateTrackInfoDialog() {
        fillTrackInfo(infoTitle, infoArtist, infoAlbum,
                infoYear, infoComment, infoDescription);
    }
}
