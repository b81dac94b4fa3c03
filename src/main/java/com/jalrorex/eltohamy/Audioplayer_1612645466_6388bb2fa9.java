/*
 * Connects this player to its playlist manager's getLoadedPlaylist and setLoadedPlaylist and to
 * its own resources, and gives the shared player code a new helper per item. The helpers write the
 * track fields below, set trackInfoLoaded and call updateTrackInfoDialog, which passes all six
 * fields to fillTrackInfo with the item's url as the last value.
 */
package com.jalrorex.eltohamy;

import android.content.Intent;

/**
 * A series' player screen, whose playlist Audioplayer_1612645466_6388bb2fa9_PlaylistManager keeps. The fields and bridges
 * below are the ones its track-info helpers use.
 */
public class Audioplayer_1612645466_6388bb2fa9 extends PlayerActivity {
    /**
     * Stores the message of a status with code -3 or -1 from this player's track loader listener;
     * other codes do not touch it.
     */
    String statusMessage;
    /**
     * Title and url come from the item. Artist, album and genre come from a lookup result or are
     * empty, and both shown helpers set comment to empty.
     */
    String trackTitle, trackArtist, trackAlbum,
            trackGenre, trackComment, trackUrl;
    boolean trackInfoLoaded;

    public Audioplayer_1612645466_6388bb2fa9() {
        super("com.example.player.Audioplayer_1612645466_6388bb2fa9.PlaylistManager.",
                "com.example.player.PlaylistManager.", Audioplayer_1612645466_6388bb2fa9_PlaylistManager.class,
                R.string.Audioplayer_1612645466_6388bb2fa9_title,
                R.string.Audioplayer_1612645466_6388bb2fa9_playlist_file,
                R.array.Audioplayer_1612645466_6388bb2fa9_files,
                R.array.Audioplayer_1612645466_6388bb2fa9_titles,
                R.array.Audioplayer_1612645466_6388bb2fa9_descriptions,
                R.array.Audioplayer_1612645466_6388bb2fa9_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1612645466_6388bb2fa9_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1612645466_6388bb2fa9_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1612645466_6388bb2fa9_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackLoader.ItemListener newTrackLoaderListener(AudioItem item) {
        return new Audioplayer_1612645466_6388bb2fa9_TrackLoaderListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1612645466_6388bb2fa9_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1612645466_6388bb2fa9_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audioplayer_1612645466_6388bb2fa9_TrackInfoErrorRunnable(this);
    }

    void updateTrackInfoDialog() {
        fillTrackInfo(trackTitle, trackArtist, trackAlbum,
                trackGenre, trackComment, trackUrl);
    }
}
