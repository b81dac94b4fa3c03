/*
 * Player screen for one series. Unlike its siblings, it uses Audioplayer_Service_PlaylistManager
 * both as the manager class passed to PlayerActivity and for playlist loading and access. It
 * creates the four track-info helpers bound to itself. The helpers fill the six info fields, call
 * updateTrackInfoDialog, then set trackInfoReady and show dialog 2.
 */
package com.jalrorex.eltohamy;

import android.content.Intent;

/**
 * A series' player screen, whose playlist Audioplayer_Service_PlaylistManager keeps. The fields and bridges
 * below are the ones its track-info helpers use.
 */
public class Audioplayer_1612647521_4f465a61d0 extends PlayerActivity {
    /**
     * Last message the loader listener received with code -3 or -1.
     */
    String lastErrorMessage;
    String infoTitle, infoArtist, infoAlbum,
            infoYear, infoComment, infoFilename;
    /**
     * Set to true by both the item-info runnable and the callback after the dialog is refreshed.
     */
    boolean trackInfoReady;

    public Audioplayer_1612647521_4f465a61d0() {
        // Passes two string prefixes, the shared service manager class, two string resources and
        // four array resources named for this player.
        super("com.example.player.Audioplayer_1612647521_4f465a61d0.PlaylistManager.",
                "com.example.player.PlaylistManager.", Audioplayer_Service_PlaylistManager.class,
                R.string.Audioplayer_1612647521_4f465a61d0_title,
                R.string.Audioplayer_1612647521_4f465a61d0_playlist_file,
                R.array.Audioplayer_1612647521_4f465a61d0_files,
                R.array.Audioplayer_1612647521_4f465a61d0_titles,
                R.array.Audioplayer_1612647521_4f465a61d0_descriptions,
                R.array.Audioplayer_1612647521_4f465a61d0_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_Service_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_Service_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.ItemListener newTrackLoaderListener(AudioItem item) {
        return new Audioplayer_1612647521_4f465a61d0_TrackLoaderListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1612647521_4f465a61d0_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1612647521_4f465a61d0_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audioplayer_1612647521_4f465a61d0_TrackInfoErrorRunnable(this);
    }

    /**
     * Arguments reach fillTrackInfo by position; the fourth slot here carries the year rather than
     * a genre.
     */
    void updateTrackInfoDialog() {
        fillTrackInfo(infoTitle, infoArtist, infoAlbum,
                infoYear, infoComment, infoFilename);
    }
}
