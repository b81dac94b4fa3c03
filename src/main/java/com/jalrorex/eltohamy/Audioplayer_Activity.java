/*
 * A series screen on PlayerActivity wired to Audioplayer_1612642248_8b1ef3de8e_PlaylistManager.
 * Its four factory overrides create the helper classes that carry a lookup's outcome back into the
 * track fields, and updateTrackInfoDialog passes those fields to fillTrackInfo for display.
 */
package com.jalrorex.eltohamy;

import android.content.Intent;

/**
 * A series' player screen, whose playlist Audioplayer_1612642248_8b1ef3de8e_PlaylistManager keeps. The fields and bridges
 * below are the ones its track-info helpers use.
 */
public class Audioplayer_Activity extends PlayerActivity {
    /**
     * Set by the track loader listener's onStatus, for codes -3 and -1 only.
     */
    String lastError;
    /**
     * Filled by the item runnable or the info callback, then read all together by
     * updateTrackInfoDialog.
     */
    String trackTitle, trackArtist, trackAlbum,
            trackYear, trackComment, trackDescription;
    /**
     * Set true by both helpers once the fields are filled and the dialog is refreshed.
     */
    boolean trackInfoVisible;

    public Audioplayer_Activity() {
        // The playlist id and cache file still come from seriesId, so this screen uses
        // "Audioplayer_Activity.cache" whatever its manager is called.
        super("com.sample.media.Audioplayer_1612642248_8b1ef3de8e.PlaylistManager.",
                "com.sample.media.PlaylistManager.", Audioplayer_1612642248_8b1ef3de8e_PlaylistManager.class,
                R.string.Audioplayer_Activity_title,
                R.string.Audioplayer_Activity_playlist_file,
                R.array.Audioplayer_Activity_files,
                R.array.Audioplayer_Activity_titles,
                R.array.Audioplayer_Activity_descriptions,
                R.array.Audioplayer_Activity_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1612642248_8b1ef3de8e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1612642248_8b1ef3de8e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1612642248_8b1ef3de8e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each factory call returns a new helper bound to this activity and the given item.
     */
    @Override
    TrackLoader.ItemListener newTrackLoaderListener(AudioItem item) {
        return new Audioplayer_Activity_TrackLoaderListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_Activity_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_Activity_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audioplayer_Activity_TrackInfoErrorRunnable(this);
    }

    /**
     * The dialog shows title, artist, album, year, comment and description in that order, one per
     * line; fillTrackInfo drops the empty ones.
     */
    void updateTrackInfoDialog() {
        fillTrackInfo(trackTitle, trackArtist, trackAlbum,
                trackYear, trackComment, trackDescription);
    }
}
