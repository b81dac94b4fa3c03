/*
 * Binds this player to its own playlist manager class and resource set, and gives the shared
 * player code a new helper per item for loading, info display and error reporting. The helpers
 * write the info fields below, set infoReady and call updateTrackInfoDialog, which hands all six
 * fields to fillTrackInfo with the genre as the fourth value.
 */
package com.jalrorex.eltohamy;

import android.content.Intent;

/**
 * A series' player screen, whose playlist Audioplayer_1612644567_026c727afe_PlaylistManager keeps. The fields and bridges
 * below are the ones its track-info helpers use.
 */
public class Audioplayer_1612644567_026c727afe extends PlayerActivity {
    /**
     * Holds the message of the latest status whose code was -3 or -1, as stored by this player's
     * track loader listener.
     */
    String statusMessage;
    String infoTitle, infoArtist, infoAlbum,
            infoGenre, infoComment, infoDescription;
    /**
     * Set true by both the item-info runnable and the lookup callback just before they show dialog
     * 2.
     */
    boolean infoReady;

    public Audioplayer_1612644567_026c727afe() {
        // The class literal names the manager whose static methods the playlist overrides call.
        super("com.example.player.Audioplayer_1612644567_026c727afe.PlaylistManager.",
                "com.example.player.PlaylistManager.", Audioplayer_1612644567_026c727afe_PlaylistManager.class,
                R.string.Audioplayer_1612644567_026c727afe_title,
                R.string.Audioplayer_1612644567_026c727afe_playlist_file,
                R.array.Audioplayer_1612644567_026c727afe_files,
                R.array.Audioplayer_1612644567_026c727afe_titles,
                R.array.Audioplayer_1612644567_026c727afe_descriptions,
                R.array.Audioplayer_1612644567_026c727afe_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1612644567_026c727afe_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1612644567_026c727afe_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1612644567_026c727afe_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.ItemListener newTrackLoaderListener(AudioItem item) {
        return new Audioplayer_1612644567_026c727afe_TrackLoaderListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1612644567_026c727afe_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1612644567_026c727afe_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audioplayer_1612644567_026c727afe_TrackInfoErrorRunnable(this);
    }

    void updateTrackInfoDialog() {
        fillTrackInfo(infoTitle, infoArtist, infoAlbum,
                infoGenre, infoComment, infoDescription);
    }
}
