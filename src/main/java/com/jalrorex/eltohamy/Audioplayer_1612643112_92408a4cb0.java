/*
 * Binds the shared player screen to one series by calling the PlayerActivity constructor directly
 * with that series' manager class, intent prefixes and resource ids. Playlist loads and reads go
 * through the manager's static calls, and the factory methods give track-info helpers bound to
 * this screen and a track.
 */
package com.jalrorex.eltohamy;

import android.content.Intent;

/**
 * A series' player screen, whose playlist Audioplayer_1612643112_92408a4cb0_PlaylistManager keeps. The fields and bridges
 * below are the ones its track-info helpers use.
 */
public class Audioplayer_1612643112_92408a4cb0 extends PlayerActivity {
    String errorMessage;
    /**
     * The item-info runnable sets infoTitle and infoUrl from the track and blanks the other four.
     */
    String infoTitle, infoArtist, infoAlbum,
            infoYear, infoComment, infoUrl;
    /**
     * Set true by the item-info runnable only after the fields are passed to fillTrackInfo.
     */
    boolean trackInfoShown;

    public Audioplayer_1612643112_92408a4cb0() {
        super("com.example.audioapp.Audioplayer_1612643112_92408a4cb0.PlaylistManager.",
                "com.example.audioapp.PlaylistManager.", Audioplayer_1612643112_92408a4cb0_PlaylistManager.class,
                R.string.Audioplayer_1612643112_92408a4cb0_title,
                R.string.Audioplayer_1612643112_92408a4cb0_playlist_file,
                R.array.Audioplayer_1612643112_92408a4cb0_files,
                R.array.Audioplayer_1612643112_92408a4cb0_titles,
                R.array.Audioplayer_1612643112_92408a4cb0_descriptions,
                R.array.Audioplayer_1612643112_92408a4cb0_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1612643112_92408a4cb0_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * No playlist is held here; reads and writes go through the manager.
     */
    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1612643112_92408a4cb0_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1612643112_92408a4cb0_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.ItemListener newTrackLoaderListener(AudioItem item) {
        return new Audioplayer_1612643112_92408a4cb0_TrackLoaderListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1612643112_92408a4cb0_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1612643112_92408a4cb0_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audioplayer_1612643112_92408a4cb0_TrackInfoErrorRunnable(this);
    }

    /**
     * fillTrackInfo reads the six values by position; here the fourth slot gets infoYear.
     */
    void updateTrackInfoDialog() {
        fillTrackInfo(infoTitle, infoArtist, infoAlbum,
                infoYear, infoComment, infoUrl);
    }
}
