/*
 * Player screen for one series. It configures PlayerActivity with its playlist manager class and
 * resources, and routes playlist loading and access to that manager's static methods. It also
 * creates the four track-info helpers, each bound to this activity. Those helpers write the fields
 * below and call updateTrackInfoDialog, which hands the six track fields to fillTrackInfo. The
 * helpers then set trackInfoLoaded and show dialog 2.
 */
package com.jalrorex.eltohamy;

import android.content.Intent;

/**
 * A series' player screen, whose playlist Audioplayer_1612646712_c299b113a4_PlaylistManager keeps. The fields and bridges
 * below are the ones its track-info helpers use.
 */
public class Audioplayer_1612646712_c299b113a4 extends PlayerActivity {
    /**
     * Holds the last description the loader listener received with code -3 or -1.
     */
    String trackInfoError;
    /**
     * Both track-info helpers set trackFilename to an empty string and trackDescription to the
     * item's description, not a file path.
     */
    String trackTitle, trackArtist, trackAlbum,
            trackGenre, trackFilename, trackDescription;
    /**
     * Set to true by both the item-info runnable and the track-info callback, once the dialog has
     * been refreshed.
     */
    boolean trackInfoLoaded;

    public Audioplayer_1612646712_c299b113a4() {
        // Hands the base class two string prefixes, the playlist manager class, two string
        // resources and four array resources.
        super("com.jalrorex.eltohamy.Audioplayer_1612646712_c299b113a4.PlaylistManager.",
                "com.jalrorex.eltohamy.PlaylistManager.", Audioplayer_1612646712_c299b113a4_PlaylistManager.class,
                R.string.Audioplayer_1612646712_c299b113a4_title,
                R.string.Audioplayer_1612646712_c299b113a4_playlist_file,
                R.array.Audioplayer_1612646712_c299b113a4_files,
                R.array.Audioplayer_1612646712_c299b113a4_titles,
                R.array.Audioplayer_1612646712_c299b113a4_descriptions,
                R.array.Audioplayer_1612646712_c299b113a4_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1612646712_c299b113a4_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1612646712_c299b113a4_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1612646712_c299b113a4_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackLoader.ItemListener newTrackLoaderListener(AudioItem item) {
        return new Audioplayer_1612646712_c299b113a4_TrackLoaderListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1612646712_c299b113a4_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1612646712_c299b113a4_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audioplayer_1612646712_c299b113a4_TrackInfoErrorRunnable(this);
    }

    /**
     * Arguments are matched to fillTrackInfo by position, so the fields must be written before
     * this call and kept in this order.
     */
    void updateTrackInfoDialog() {
        fillTrackInfo(trackTitle, trackArtist, trackAlbum,
                trackGenre, trackFilename, trackDescription);
    }
}
