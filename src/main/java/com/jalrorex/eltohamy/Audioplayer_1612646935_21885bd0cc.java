/*
 * Player screen for one series. It configures PlayerActivity with its playlist manager class and
 * resources, and sends playlist loading, reading and storing to that manager's static methods. It
 * creates the four track-info helpers bound to itself, and adds two thin bridges the helpers call
 * in place of the inherited methods. The helpers fill the info fields and call
 * updateTrackInfoDialog before setting trackInfoShown and showing dialog 2.
 */
package com.jalrorex.eltohamy;

import android.content.Intent;

/**
 * A series' player screen, whose playlist Audioplayer_1612646935_21885bd0cc_PlaylistManager keeps. The fields and bridges
 * below are the ones its track-info helpers use.
 */
public class Audioplayer_1612646935_21885bd0cc extends PlayerActivity {
    /**
     * Last message the loader listener received with code -3 or -1.
     */
    String trackLoadMessage;
    String infoTitle, infoArtist, infoAlbum,
            infoGenre, infoComment, infoPath;
    /**
     * Set to true by both the item-info runnable and the track-info callback after the dialog is
     * refreshed.
     */
    boolean trackInfoShown;

    public Audioplayer_1612646935_21885bd0cc() {
        super("com.example.audioapp.Audioplayer_1612646935_21885bd0cc.PlaylistManager.",
                "com.example.audioapp.PlaylistManager.", Audioplayer_1612646935_21885bd0cc_PlaylistManager.class,
                R.string.Audioplayer_1612646935_21885bd0cc_title,
                R.string.Audioplayer_1612646935_21885bd0cc_playlist_file,
                R.array.Audioplayer_1612646935_21885bd0cc_files,
                R.array.Audioplayer_1612646935_21885bd0cc_titles,
                R.array.Audioplayer_1612646935_21885bd0cc_descriptions,
                R.array.Audioplayer_1612646935_21885bd0cc_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1612646935_21885bd0cc_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1612646935_21885bd0cc_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1612646935_21885bd0cc_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.ItemListener newTrackLoaderListener(AudioItem item) {
        return new Audioplayer_1612646935_21885bd0cc_TrackLoaderListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1612646935_21885bd0cc_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1612646935_21885bd0cc_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audioplayer_1612646935_21885bd0cc_TrackInfoErrorRunnable(this);
    }

    /**
     * Forwards the loader's result unchanged to the inherited handleTrackInfoResult; the loader
     * listener reaches it through this method.
     */
    void onTrackDetailsLoaded(AudioItem item, TrackData result) {
        handleTrackInfoResult(item, result);
    }

    /**
     * Stops the lookup through the inherited stopLookup; both the item-info runnable and the
     * callback call it first thing after removing dialog 3.
     */
    void stopTrackInfoLookup() {
        stopLookup();
    }

    /**
     * Arguments are matched to fillTrackInfo by position; infoPath holds the item's URL in both
     * helpers.
     */
    void updateTrackInfoDialog() {
        fillTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }
}
