/*
 * Binds the shared player screen to one series: the constructor hands PlayerActivity this series'
 * manager class, intent prefixes and resource ids, and playlist loads and reads go through the
 * manager's static calls. The track-info helpers made by the factory methods fill the fields below
 * and then call updateTrackInfoDialog.
 */
package com.jalrorex.eltohamy;

import android.content.Intent;

/**
 * A series' player screen, whose playlist Audioplayer_1612646390_70904de920_PlaylistManager keeps. The fields and bridges
 * below are the ones its track-info helpers use.
 */
public class AudioplayerActivity extends PlayerActivity {
    /**
     * Set by the track loader listener, and only for status codes -3 and -1.
     */
    String errorMessage;
    /**
     * Filled by a track-info helper before it calls updateTrackInfoDialog; path takes the track's
     * url.
     */
    String title, artist, album,
            genre, comment, path;
    /**
     * Set true only after the fields have been passed to fillTrackInfo.
     */
    boolean infoReady;

    public AudioplayerActivity() {
        this("com.example.player.Audioplayer_1612646390_70904de920.PlaylistManager.",
                "com.example.player.PlaylistManager.", Audioplayer_1612646390_70904de920_PlaylistManager.class,
                R.string.AudioplayerActivity_title,
                R.string.AudioplayerActivity_playlist_file,
                R.array.AudioplayerActivity_files,
                R.array.AudioplayerActivity_titles,
                R.array.AudioplayerActivity_descriptions,
                R.array.AudioplayerActivity_track_types);
    }

    AudioplayerActivity(String managerActionPrefix, String managerExtraPrefix, Class<?> managerClass,
            int titleRes, int playlistFileRes, int filesRes, int titlesRes, int descriptionsRes,
            int trackTypesRes) {
        super(managerActionPrefix, managerExtraPrefix, managerClass, titleRes, playlistFileRes,
                filesRes, titlesRes, descriptionsRes, trackTypesRes);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1612646390_70904de920_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * The screen holds no playlist of its own, so every read and write goes through the manager.
     */
    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1612646390_70904de920_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1612646390_70904de920_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.ItemListener newTrackLoaderListener(AudioItem item) {
        return new AudioplayerActivity_TrackLoaderListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new AudioplayerActivity_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new AudioplayerActivity_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new AudioplayerActivity_TrackInfoErrorRunnable(this);
    }

    /**
     * fillTrackInfo takes the six values by position; here the fourth slot gets genre.
     */
    void updateTrackInfoDialog() {
        fillTrackInfo(title, artist, album,
                genre, comment, path);
    }
}
